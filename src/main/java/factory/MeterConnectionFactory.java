package factory;

import android.os.Handler;

import app.transport.MeterBluetoothConnection;

import bluetooth.BluetoothUtil;

/**
 * Makes the connection to the meter over the phone's Bluetooth adapter; its state changes go to
 * stateHandler.
 */
public class MeterConnectionFactory {

    public static MeterBluetoothConnection create(Handler stateHandler) {
        return new MeterBluetoothConnection(BluetoothUtil.getAdapter(), stateHandler);
    }
}
