package exception;

/**
 * A Bluetooth device could not be found.
 */
public class BluetoothSearchException extends RuntimeException {
    public BluetoothSearchException(String message) {
        super(message);
    }
}
