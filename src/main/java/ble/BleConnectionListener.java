package ble;

import android.bluetooth.BluetoothDevice;

/**
 * Told which device the user picked in the device search dialog; null when the dialog was cancelled.
 */
public interface BleConnectionListener {
    void onDeviceSelected(BluetoothDevice device);
}
