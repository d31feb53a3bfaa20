package exception;

/**
 * The meter sent nothing back, after every retry.
 */
public class NoResponseException extends MeterException {
    public NoResponseException() {
    }
}
