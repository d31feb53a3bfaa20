/*
 * Tracks Bluetooth LE devices reported by a scan, telling a BleScanCallback when each device
 * appears and when it has gone unreported for about three seconds. Subclasses feed raw results
 * into reportDevice, which keeps one DeviceRecord per address in foundRecords. A ScanTimeoutThread
 * sweeps those records once a second and posts each stale address to a ResultHandler, which
 * removes the record and reports the device lost on the handler's thread. These three paths share
 * foundRecords and coordinate through the scanner's monitor and the thread's pause/unpause lock;
 * reportDevice ignores results while no scan thread exists.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ble.BleScanCallback;

public class BluetoothScanner {

    protected BluetoothAdapter adapter;
    /**
     * Non-null only while a scan runs; reportDevice drops results when it is null, and subclasses
     * use it to tell whether a scan is active.
     */
    protected ScanTimeoutThread scanThread;
    /**
     * Receives sweep and stop messages from scanThread; they are handled on the thread whose
     * Looper the handler was created on.
     */
    protected ResultHandler handler;

    private BleScanCallback listener;
    private List<BluetoothDevice> seenDevices;
    /**
     * One record per device address, shared by reportDevice, the sweep in ScanTimeoutThread.run
     * and ResultHandler.
     */
    private List<DeviceRecord> foundRecords;

    /**
     * Message code the sweep uses for a device unreported for three seconds; ResultHandler answers
     * it with onDeviceLost.
     */
    private final int MSG_FOUND = 0;
    private final int MSG_STOPPED = 1;

    /**
     * Bundle key under which the sweep passes the stale device's address to the handler.
     */
    private final String bundleDevAddressKey = "BUNDLE_DEV_ADDRESS";

    public BluetoothScanner(BluetoothAdapter adapter, BleScanCallback listener){
        this.adapter = adapter;
        this.listener = listener;
        seenDevices = new ArrayList<>();
        foundRecords = new ArrayList<>();
    }

    /**
     * Absolute gap between two millisecond timestamps in whole seconds, truncated, so argument
     * order does not matter; a gap of 2999 ms gives 2.
     */
    private long elapsedSeconds(long t1, long t2){
        return Math.abs(t2-t1)/1000;
    }

    /**
     * Linear search by address rather than by object, so a record matches any BluetoothDevice with
     * the same address; returns the first match or -1.
     */
    private int indexOfRecord(List<DeviceRecord> records, BluetoothDevice device){
        int idx = -1;
        for(int i=0; i<records.size(); i++){
            if(records.get(i).device.getAddress().equals(device.getAddress())){
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Same search keyed by a plain address string, used when only the address from a message
     * Bundle is at hand.
     */
    private int indexOfAddress(List<DeviceRecord> records, String address){
        int idx = -1;
        for(int i=0; i<records.size(); i++){
            if(records.get(i).device.getAddress().equals(address)){
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Same address match over a device list; returns the first index or -1.
     */
    public int indexOfDevice(List<BluetoothDevice> devices, BluetoothDevice device){
        int idx = -1;
        for(int i=0; i<devices.size(); i++){
            if(devices.get(i).getAddress().equals(device.getAddress())){
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Synchronized on the scanner so it cannot interleave with ResultHandler, which holds the same
     * monitor while removing records.
     */
    protected synchronized void reportDevice(BluetoothDevice device, int rssi){
        if(device==null || TextUtils.isEmpty(device.getAddress())){
            return;
        }

        if(scanThread==null){
            return;
        }

        // pause takes the sweep thread's lock, so it waits for any sweep in progress and keeps the
        // next sweep from touching foundRecords until unpause; each return after this point
        // unpauses first.
        scanThread.pause();

        int devIndex = indexOfDevice(seenDevices, device);
        if(devIndex==-1){
            Calendar now = Calendar.getInstance();
            int index = indexOfRecord(foundRecords, device);
            // First sighting: a fresh record is added and the listener is told at once.
            if(index==-1){
                DeviceRecord rec = new DeviceRecord();
                rec.device = device;
                rec.lastSeen = now.getTime();
                rec.notified = false;
                foundRecords.add(rec);
                listener.onDeviceFound(device, rssi);
                scanThread.unpause();
                return;
            } else {
                DeviceRecord rec = foundRecords.get(index);
                // A repeat sighting counts only once a whole second has passed since lastSeen.
                // Reports at 0 ms and 600 ms give a gap of 0 and are ignored without refreshing
                // lastSeen; one at 1000 ms refreshes it, clears notified and calls onDeviceFound
                // again, so a steadily seen device is re-reported about once a second.
                if(elapsedSeconds(now.getTimeInMillis(), rec.lastSeen.getTime())>=1){
                    rec.lastSeen = now.getTime();
                    rec.notified = false;
                    foundRecords.set(index, rec);
                    listener.onDeviceFound(device, rssi);
                    scanThread.unpause();
                    return;
                }
            }
        } else {
            int index = indexOfRecord(foundRecords, device);
            if(index!=-1){
                foundRecords.remove(index);
            }
        }

        scanThread.unpause();
    }

    /**
     * Background timer that once a second finds records not refreshed for three seconds and posts
     * each address to handler, then posts a stop message when shut down; lock guards paused and
     * keeps sweeps apart from pause and unpause callers.
     */
    protected class ScanTimeoutThread extends Thread {
        private boolean paused;
        /**
         * volatile so a shutdown from another thread is seen by the run loop without taking lock.
         */
        private volatile boolean stopped;
        private Object lock = new Object();

        public ScanTimeoutThread() {
        }

        public void pause(){
            synchronized (lock) {
                paused = true;
            }
        }

        public void unpause(){
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        /**
         * Sets stopped first, then wakes a paused thread so it leaves its wait and sees the flag;
         * a sleeping thread still finishes its current sleep and sweep before exiting.
         */
        public void shutdown(){
            stopped = true;
            if(paused){
                unpause();
            }
        }
        @Override
        public void run() {
            super.run();
            while(!stopped){
                try{
                    sleep(1000);
                    synchronized (lock) {
                        // A loop rather than a single wait, so a spurious wakeup or a re-pause
                        // before this thread runs keeps it waiting.
                        while (paused) {
                            lock.wait();
                        }
                        Calendar now = Calendar.getInstance();
                        for (int i = 0; i < foundRecords.size(); i++) {
                            DeviceRecord rec = foundRecords.get(i);
                            // notified makes each stale record post only once until reportDevice
                            // clears it on the next counted sighting; the record stays in the list
                            // until the handler removes it. With lastSeen at 10.0 s, a sweep at
                            // 13.2 s gives a gap of 3 and posts.
                            if (elapsedSeconds(now.getTimeInMillis(), rec.lastSeen.getTime()) >= 3 && !rec.notified) {
                                rec.notified = true;
                                foundRecords.set(i, rec);
                                Message msg = new Message();
                                msg.what = MSG_FOUND;
                                // The sending thread rides along in obj so the handler can ignore
                                // messages from a thread that is no longer current.
                                msg.obj = this;
                                Bundle bundle = new Bundle();
                                bundle.putString(bundleDevAddressKey, rec.device.getAddress());
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt just restarts the loop, which then rechecks stopped.
                    continue;
                }
            }
            // Posted once the loop ends so the handler can release this scan's thread and handler.
            Message msg = new Message();
            msg.what = MSG_STOPPED;
            msg.obj = this;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on its Looper's thread, which is therefore where BleScanCallback.onDeviceLost gets
     * called.
     */
    protected class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_FOUND:
                    // Drops messages from an earlier scan thread, for example one still finishing
                    // after a stop and restart.
                    if (msg.obj != scanThread) break;
                    // Same monitor as reportDevice, plus pause, so neither a new sighting nor a
                    // sweep changes foundRecords while the record is looked up and removed.
                    synchronized (BluetoothScanner.this) {
                        scanThread.pause();

                        String addr = msg.getData().getString(bundleDevAddressKey);
                        if(!TextUtils.isEmpty(addr)){
                            // Looked up again by address because list positions may have changed
                            // since the sweep posted; if the record is already gone nothing is
                            // reported.
                            int idx = indexOfAddress(foundRecords, addr);
                            if(idx!=-1) {
                                if (idx < foundRecords.size()) {
                                    BluetoothDevice dev = foundRecords.get(idx).device;
                                    foundRecords.remove(idx);
                                    listener.onDeviceLost(dev);
                                }
                            }
                        }

                        scanThread.unpause();
                    }
                    break;
                case MSG_STOPPED:
                    // Clears state only when the stopping thread is still the current one, so a
                    // stop message from an old thread cannot discard a newer scan.
                    if (msg.obj == scanThread) {
                        scanThread = null;
                        handler = null;
                    }
                    break;
            }
        }
    }

    /**
     * Per-address state: lastSeen drives both the one-second re-report rule and the three-second
     * lost rule, and notified marks that a lost message has been posted.
     */
    public class DeviceRecord {
        public BluetoothDevice device;
        public Date lastSeen;
        public boolean notified;
    }

}
