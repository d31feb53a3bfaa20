/*
 * Chooses the scanner implementation for the running Android version and forwards initialize and
 * scan to it, doing nothing below API 18, where no scanner is created.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import ble.BleScanCallback;

public class ScannerFacade {

    /**
     * Holds a LollipopScanner, a LegacyScanner or null; methods dispatch by instanceof, which is
     * false for null.
     */
    private Object scanner;

    public ScannerFacade(BluetoothAdapter adapter, BleScanCallback listener){
        if(Build.VERSION.SDK_INT>=18){
            if(Build.VERSION.SDK_INT>=21){
                scanner = new LollipopScanner(adapter, listener);
            } else {
                scanner = new LegacyScanner(adapter, listener);
            }
        }
    }

    public void initialize(){
        if(scanner instanceof LollipopScanner){
            ((LollipopScanner)scanner).initScanner();
        }
    }

    /**
     * Passes no activity, so the result handler binds to the caller's thread.
     */
    public void scan(boolean start){
        if(scanner instanceof LollipopScanner){
            ((LollipopScanner)scanner).scan(null, start);
        } else if(scanner instanceof LegacyScanner){
            ((LegacyScanner)scanner).scan(null, start);
        }
    }

}
