/*
 * Exposes one fixed integer string resource identifier as a compile-time constant.
 */
package app.res;

public final class StringRes {
    public static final int stringId = 0x7f120203;
}
