/*
 * Two Hba1c unit constants, percent and mmolL, with no numeric codes.
 */
package app.medical;

public enum Hba1cUnit {
    percent,
    mmolL
}
