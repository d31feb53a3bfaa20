/*
 * Two ketone unit constants, mgdL and mmolL, identified only by name.
 */
package app.medical;

public enum KetoneUnit {
    mgdL,
    mmolL
}
