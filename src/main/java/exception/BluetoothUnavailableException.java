package exception;

/**
 * The phone has no Bluetooth adapter, or it is switched off.
 */
public class BluetoothUnavailableException extends RuntimeException {
    public BluetoothUnavailableException(String message) {
        super(message);
    }
}
