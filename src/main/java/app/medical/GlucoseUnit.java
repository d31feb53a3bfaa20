/*
 * A third enum with mgdL and mmolL; its values cannot be passed where the other two types are
 * expected.
 */
package app.medical;

public enum GlucoseUnit {
    mgdL,
    mmolL
}
