package exception;

/**
 * A reply frame whose last byte is not the sum of the bytes before it.
 */
public class ChecksumException extends MeterException {
    public ChecksumException() {
    }
}
