/*
 * Two import outcomes, NoNeedImport and ImportSuccess, with no codes or fields.
 */
package app.medical;

public enum ImportResult {
    NoNeedImport,
    ImportSuccess
}
