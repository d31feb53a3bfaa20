package exception;

/**
 * A reply frame that is not the one asked for (wrong command byte or length).
 */
public class CommandLengthException extends MeterException {
    public CommandLengthException(String message) {
        super(message);
    }
}
