/*
 * Runs a Bluetooth LE scan with the API 21 BluetoothLeScanner in low-latency mode with no filters,
 * passing every single and batched result to BluetoothScanner.reportDevice. initScanner must run
 * before scan, which otherwise returns without scanning because leScanner is still null.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import ble.BleScanCallback;

@TargetApi(21)
public class LollipopScanner extends BluetoothScanner {

    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    /**
     * Both result callbacks lead to reportDevice, so duplicate handling and lost-device timing
     * stay in the base class.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for(ScanResult res : results){
                reportDevice(res.getDevice(), res.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            reportDevice(result.getDevice(), result.getRssi());
        }
    };

    public LollipopScanner(BluetoothAdapter adapter, BleScanCallback listener) {
        super(adapter, listener);
    }

    /**
     * Fetches the LE scanner from the adapter at call time; low-latency mode scans most often, and
     * the empty filter list lets every advertiser through.
     */
    public void initScanner(){
        leScanner = adapter.getBluetoothLeScanner();
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanFilters = new ArrayList<ScanFilter>();
    }

    public void scan(final Activity activity, boolean start){
        // Silently does nothing before initScanner or when the adapter is absent or disabled.
        if(adapter==null || !adapter.isEnabled() || leScanner==null)return;

        // A second start while scanThread is non-null is ignored. The scan starts before the
        // thread is assigned, and reportDevice drops any result that arrives before then.
        if(start) {
            if(scanThread!=null){
                return;
            }
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
            scanThread = new ScanTimeoutThread();
            // With an activity the handler is created later on the UI thread, so its messages are
            // handled there; without one it binds to the calling thread's Looper.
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
            // Shutting the thread down and clearing the reference ends lost-device sweeps and
            // allows a later start.
            leScanner.stopScan(scanCallback);
            if(scanThread!=null){
                scanThread.shutdown();
                scanThread = null;
            }
        }
    }
}
