/*
 * Two constants, mgdL and mmolL, with no data; ordinal() gives 0 and 1 in declaration order.
 */
package app.medical;

public enum BloodGlucoseUnit {
    mgdL,
    mmolL
}
