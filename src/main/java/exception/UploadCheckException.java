package exception;

import app.medical.UploadResult;

/**
 * The upload settings failed their check before anything was sent.
 */
public class UploadCheckException extends RuntimeException {
    private final UploadResult result;

    public UploadCheckException(UploadResult result) {
        this.result = result;
    }

    public UploadResult getResult() {
        return result;
    }
}
