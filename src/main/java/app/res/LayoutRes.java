/*
 * Exposes one fixed integer layout resource identifier as a compile-time constant.
 */
package app.res;

public final class LayoutRes {
    public static final int layoutId = 0x7f0400c8;
}
