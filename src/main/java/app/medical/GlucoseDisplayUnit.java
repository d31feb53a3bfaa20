/*
 * Same constants as BloodGlucoseUnit but a separate type; converting between them needs
 * valueOf(name()).
 */
package app.medical;

public enum GlucoseDisplayUnit {
    mgdL,
    mmolL
}
