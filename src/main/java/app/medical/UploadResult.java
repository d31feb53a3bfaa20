/*
 * Five plain constants; ordinal follows declaration order, with NoError at 2.
 */
package app.medical;

public enum UploadResult{
    UnknownURL,
    InvalidURL,
    NoError,
    NoInternet,
    NoUploadRecord
}
