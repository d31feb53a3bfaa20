/*
 * Three units, including the non-ASCII name µmolL, which valueOf only matches with that exact µ
 * character.
 */
package app.medical;

public enum LabUnit {
    mgdL,
    µmolL,
    mmolL
}
