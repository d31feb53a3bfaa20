package exception;

/**
 * An upload to the telehealth server ended with an error the user is told about:
 * the message to show, the server's error code and a detail text.
 */
public class UploadException extends RuntimeException {
    private final int errorCode;
    private final String detail;

    public UploadException(String message, int errorCode, String detail) {
        super(message);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDetail() {
        return detail;
    }
}
