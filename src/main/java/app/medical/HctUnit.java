/*
 * A single Hct unit constant, mmolL, whose ordinal is always zero.
 */
package app.medical;

public enum HctUnit {
    mmolL
}
