/*
 * Two share choices, Email and Cancel, with no codes or fields.
 */
package app.medical;

public enum ShareData {
    Email,
    Cancel
}
