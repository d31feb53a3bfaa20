package exception;

/**
 * The meter reports a model no command class is known for.
 */
public class UnsupportedMeterException extends MeterException {
    public UnsupportedMeterException() {
    }
}
