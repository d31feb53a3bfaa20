/*
 * Runs a Bluetooth LE scan through the API 18 BluetoothAdapter.startLeScan call and feeds each
 * result, with its signal strength, into the shared reportDevice logic of BluetoothScanner.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import ble.BleScanCallback;

@TargetApi(18)
public class LegacyScanner extends BluetoothScanner {

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            // The int argument is the RSSI; the advertisement bytes are not used.
            reportDevice(bluetoothDevice, i);
        }
    };

    public LegacyScanner(BluetoothAdapter adapter, BleScanCallback listener) {
        super(adapter, listener);
    }

    /**
     * Does nothing when the adapter is missing or off. A start while scanThread is set is ignored,
     * so one scan runs at a time; the handler is created on the UI thread when an activity is
     * given, otherwise on the calling thread, which needs a Looper.
     */
    public void scan(final Activity activity, boolean start){
        if(adapter==null || !adapter.isEnabled())return;

        if(start) {
            if(scanThread!=null){
                return;
            }
            adapter.startLeScan(leScanCallback);
            scanThread = new ScanTimeoutThread();
            if(activity!=null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler = new ResultHandler();
                    }
                });
            } else {
                handler = new ResultHandler();
            }
            scanThread.start();
        } else {
            // Clearing scanThread makes reportDevice drop late results and lets the next start
            // create a new thread.
            adapter.stopLeScan(leScanCallback);
            if(scanThread!=null){
                scanThread.shutdown();
                scanThread = null;
            }
        }
    }
}
