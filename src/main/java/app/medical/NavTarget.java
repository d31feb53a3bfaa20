/*
 * Two navigation targets, Back and Tab, with no data beyond their names.
 */
package app.medical;

public enum NavTarget {
    Back,
    Tab
}
