/*
 * Three alignment constants with no data; ordinal runs from 0 for Left to 2 for Right.
 */
package app.medical;

public enum TextAlignment {
    Left,
    Center,
    Right
}
