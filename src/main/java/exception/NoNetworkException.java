package exception;

/**
 * No network is available for an upload.
 */
public class NoNetworkException extends RuntimeException {
    public NoNetworkException() {
    }
}
