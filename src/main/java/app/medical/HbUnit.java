/*
 * Two Hb unit constants, gdL and mmolL, with no stored codes.
 */
package app.medical;

public enum HbUnit {
    gdL,
    mmolL
}
