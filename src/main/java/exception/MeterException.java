package exception;

/**
 * A meter refused or could not do what was asked.
 */
public class MeterException extends RuntimeException {
    protected MeterException() {
    }

    public MeterException(String message) {
        super(message);
    }
}
