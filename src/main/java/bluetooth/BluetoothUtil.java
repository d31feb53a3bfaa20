/*
 * Static helpers around the device's default Bluetooth adapter. getAdapter caches the adapter on
 * first use and throws BluetoothUnavailableException when none exists. The lookup methods fetch
 * the adapter, make sure the radio is on, then query it, turning any failure into
 * BluetoothSearchException. The on and off methods block the calling thread in a loop until the
 * adapter reports the state they wait for.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import exception.BluetoothUnavailableException;
import exception.BluetoothSearchException;

public class BluetoothUtil {

    private static BluetoothAdapter adapter;

    public static boolean isSupportedDevice(String deviceName) {
        // Case-sensitive match on three lowercase substrings, so a name with those parts in
        // uppercase does not match; a null name throws NullPointerException.
        return deviceName.contains("taidoc") || deviceName.contains("diamond") || deviceName.contains("fora");
    }

    /**
     * 取得原生藍芽模組
     */
    public synchronized static BluetoothAdapter getAdapter() {
        // The adapter is looked up once and cached; after a failed lookup the field stays null, so
        // the next call tries again.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (adapter == null) {
            String msg = "Mobile device does not support Bluetooth.";
            Log.e("BluetoothUtil", msg);
            throw new BluetoothUnavailableException(msg);
        }
        return adapter;
    }

    public static BluetoothDevice findRemoteDevice(String mac) {
        try {
            BluetoothAdapter adapter = getAdapter();
            turnOnBluetooth();
            // The address is upper-cased before lookup, so lowercase input is accepted.
            return adapter.getRemoteDevice(mac.toUpperCase());
        } catch (Exception e) {
            Log.e("BluetoothUtil", "Search remote Bluetooth device fail.", e);
            throw new BluetoothSearchException("Search remote Bluetooth device fail.");
        }
    }

    public static List<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = getAdapter();
            turnOnBluetooth();

            List<BluetoothDevice> newDeviceList = new ArrayList<>();
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // An empty bonded set gives an empty list, not null.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice bd : pairedDevices) {
                    newDeviceList.add(bd);
                }
            }
            return newDeviceList;
        } catch (Exception e) {
            Log.e("BluetoothUtil", "Search remote Bluetooth device fail.", e);
            throw new BluetoothSearchException("Search remote Bluetooth device fail.");
        }
    }

    public synchronized static void turnOffBluetooth() {
        Log.d("BluetoothUtil", "start turnOffBlutoothModule()");
        BluetoothAdapter adapter = getAdapter();
        if (adapter.isEnabled()) {
            adapter.disable();
            // Spins without sleeping until the state reads STATE_OFF, holding the class lock the
            // whole time.
            while (true) {
                if (adapter.getState() == BluetoothAdapter.STATE_OFF) break;
            }
            Log.d("BluetoothUtil", "Disable Bluetooth");
        }
        Log.d("BluetoothUtil", "end turnOffBlutoothModule()");
    }

    public synchronized static void turnOnBluetooth() {
        Log.d("BluetoothUtil", "start turnOnBlutoothModule()");
        BluetoothAdapter adapter = getAdapter();
        if (!adapter.isEnabled()) {
            // If enable() returns false, no waiting happens.
            if (adapter.enable()) {
                boolean leftOff = false;
                while (true) {
                    int state = adapter.getState();
                    if (state == BluetoothAdapter.STATE_ON) break;
                    // Waiting also ends if the state leaves STATE_OFF for a transitional value and
                    // then falls back to it: OFF, then TURNING_ON, then OFF stops the loop instead
                    // of spinning forever.
                    if (state != BluetoothAdapter.STATE_OFF) leftOff = true;
                    else if (leftOff) break;
                }
            }
            Log.d("BluetoothUtil", "Enable Bluetooth");
        }
        Log.d("BluetoothUtil", "end turnOnBlutoothModule()");
    }
}
