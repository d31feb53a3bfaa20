package ble;

import android.bluetooth.BluetoothDevice;

/**
 * Told by a BluetoothScanner when a BLE device shows up and when it has not been seen for a while.
 */
public interface BleScanCallback {
    void onDeviceFound(BluetoothDevice device, int rssi);

    void onDeviceLost(BluetoothDevice device);
}
