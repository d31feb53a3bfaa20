/*
 * Keeps one meter connection in a started and bound service. Each start command posts a setup
 * message to a background looper thread, which creates the connection only while none exists, and
 * starts listening once the app is visible, login is confirmed and no settings are pending. The
 * meter connection reports its state through StateChangeHandler, which either opens ImportActivity
 * or enters BLE listen mode; a short-lived ListenThread and ListenHandler then react to the GATT
 * callbacks in gattCallback. Screen and Bluetooth broadcasts pause or resume listening. Paired
 * meters live in numbered preference slots, which loadPairedMeters reads and updatePairedMeterName
 * updates.
 */
package com.cyrobex.tdlink.hm;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.ui.LoginFragment;

import app.util.PreferencesUtils;

import factory.MeterConnectionFactory;

import app.transport.MeterBluetoothConnection;

import exception.BluetoothUnavailableException;

import bluetooth.BluetoothUtil;

public class MonitorMeterConnectionService extends Service
{

    /**
     * Runs on the background HandlerThread looper built in onCreate, and holds the service only
     * weakly so a queued message does not keep a destroyed service reachable.
     */
    private static final class ServiceHandler extends Handler
    {

        private final WeakReference<MonitorMeterConnectionService> serviceRef;

        public ServiceHandler(
            final Looper looper,
            final MonitorMeterConnectionService service)
        {
            super(looper);

            this.serviceRef = new WeakReference<MonitorMeterConnectionService>(service);

        }


        // sets up the bluetooth connection and starts monitoring while the app is visible
        @Override
        public void handleMessage(Message msg)
        {

            boolean loginConfirmed = false;
            boolean pendingSettings = false;
            MonitorMeterConnectionService service = this.serviceRef.get();

            // If the weak reference has already cleared, the message is dropped without any setup.
            if (service == null)
            {

                return;
            }

            switch (msg.what)
            {

                case MonitorMeterConnectionService.MESSAGE_SETUP_BLUETOOTH:

                    // When the app is not visible the start command does nothing here; a later
                    // screen-on or Bluetooth-on broadcast performs the same setup and monitoring.
                    if (MainActivity.appVisible == true)
                    {

                        service.setupBluetoothConnection();

                        // The stored value goes through toString and Boolean.valueOf, so anything
                        // other than a case-insensitive "true" counts as not confirmed.
                        loginConfirmed = Boolean.valueOf(PreferencesUtils.getPreference(this.serviceRef.get().getApplicationContext(), "LOGIN_CONFIRMED", false).toString());
                        pendingSettings = LoginFragment.settingsPending;

                        // The connection is created regardless, but listening starts only after
                        // login is confirmed and LoginFragment has no pending settings.
                        if (loginConfirmed && !pendingSettings)
                        {

                            service.startMonitoring();
                        }
                    }

                    break;

                default:

                    break;

            }

        }

    }


    /**
     * Passed to MeterConnectionFactory.create so the meter connection can post its state here; it
     * is built without a looper, so it runs on the thread that called onCreate.
     */
    private static class StateChangeHandler extends Handler
    {

        private final WeakReference<MonitorMeterConnectionService> serviceRef;

        public StateChangeHandler(final MonitorMeterConnectionService service)
        {

            this.serviceRef = new WeakReference<MonitorMeterConnectionService>(service);
        }

        @Override
        public void handleMessage(final Message msg)
        {

            MonitorMeterConnectionService service = this.serviceRef.get();

            if (service == null)
            {

                return;
            }

            switch (msg.what)
            {

                case MESSAGE_STATE_CHANGE:

                    Log.i(LOG_TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    // connection state reported by the meter connection
                    switch (msg.arg1)
                    {

                        case 4:

                            service.logStatus("get connection by listen mode");

                            // Hands off to connectOrImport with no Bluetooth stack failure
                            // flagged.
                            service.connectOrImport(false);

                            break;

                        case 3:

                            // Reports of this state are ignored while listen mode is active or an
                            // upload service is bound; otherwise they take the same path as state
                            // 4.
                            if (service.listenModeActive || ImportMeterRecordService.isUploadBound) {

                                return;
                            }

                            service.connectOrImport(false);

                            break;

                        case 5:

                            service.logStatus("get bluetooth stack null exception");

                            // Same path as state 4, but ImportActivity receives
                            // BLUETOOTH_STACK_FAIL as true.
                            service.connectOrImport(true);

                            break;

                        case 6:

                            // Listen mode is entered only if startMonitoring has set the static
                            // flag and pauseListenMode has not cleared it since.
                            if(mBLEListenFlag)
                            {
                                Log.e("1111", "mBLEListenFlag=true");
                                service.enterListenMode(false);
                            }
                            else
                            {
                                Log.e("1111", "mBLEListenFlag=false");
                            }

                            break;

                    }

                    break;

            }
        }
    }


    /**
     * Created in startListenThread on the calling thread's looper; as an inner class it reaches
     * the service's meter and startActivity directly.
     */
    private class ListenHandler extends Handler
    {

        private final WeakReference<MonitorMeterConnectionService> serviceRef;

        public ListenHandler(MonitorMeterConnectionService service)
        {

            this.serviceRef = new WeakReference<MonitorMeterConnectionService>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {

            MonitorMeterConnectionService service = serviceRef != null ? this.serviceRef.get() : null;

            // Every message clears both listen fields, including BLE_LISTEN_MODE_RETRY_LISTEN,
            // which has no case of its own, so the next startListenThread call builds a fresh
            // thread and handler.
            listenThread = null;
            listenHandler = null;

            if (msg != null && serviceRef != null && service != null)
            {

                switch (msg.what)
                {

                    case BLE_LISTEN_MODE_GOT_CONNECTION:

                        // A GATT connection reported through onNotificationEnabled opens the
                        // import screen in BLE mode for the current meter's address.
                        Intent startImport = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                        startImport.setFlags(272629760);
                        startImport.putExtra("METER_MAC_ADDRESS", meter.getDeviceAddress());
                        startImport.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                        startImport.putExtra("BLE_MODE", true);
                        startImport.putExtra("BLUETOOTH_STACK_FAIL", false);

                        MonitorMeterConnectionService.this.startActivity(startImport);

                        break;
                }
            }
        }
    }

    /**
     * Returned by onBind, so in-process clients can reach getMeter and the public monitoring
     * methods through getService.
     */
    public class LocalBinder extends Binder
    {

        MonitorMeterConnectionService getService()
        {

            return MonitorMeterConnectionService.this;
        }
    }

    private class ListenThread extends Thread
    {
        @Override
        public void run()
        {

            String name = null;

            // The looper is prepared first so the thread can reach Looper.loop; when the meter or
            // its name is null, it goes straight there.
            Looper.prepare();

            if (meter != null)
            {

                name = meter.getDeviceName();

                Log.e("1111", "state=" + meter.getState());
                Log.e("1111", "name=" + name);

                if(name != null)
                {
                    // Uses the same five lowercased name fragments as connectOrImport; any match
                    // is treated as a meter to connect to.
                    if(name.toLowerCase().contains("diamond") ||
                            name.toLowerCase().contains("fora") ||
                            name.toLowerCase().contains("test-")||
                            name.toLowerCase().contains("tng") ||
                            name.toLowerCase().contains("3111"))
                    {
                        // Records the discovered name for this address before connecting; the
                        // stored name is replaced only while it still equals the address.
                        updatePairedMeterName(meter.getDeviceAddress(), name);

                        BluetoothDevice device = BluetoothUtil.findRemoteDevice(meter.getDeviceAddress());
                        meter.connect(getApplicationContext(), device);
                    }
                    else
                    {
                        meter.leDisconnect();
                        meter.leListen();
                        // The field is copied to a local because ListenHandler clears it on
                        // another thread between the null check and the send.
                        ListenHandler handler = listenHandler;
                        if (handler != null)
                        {
                            handler.sendEmptyMessage(BLE_LISTEN_MODE_RETRY_LISTEN);
                        }
                        // Returns before Looper.loop, so this thread ends right after asking for a
                        // retry.
                        return;
                    }
                }
            }

            Looper.loop();
        }

    }


    /**
     * Screen-off pauses listening. Screen-on repeats the visible-app setup, where
     * setupBluetoothConnection returns at once if a meter already exists.
     */
    public class ScreenStateReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            boolean screenOn = false;

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {

                pauseListenMode();

                screenOn = false;
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {

                if (MainActivity.appVisible == true)
                {

                    setupBluetoothConnection();
                    startMonitoring();
                }

                screenOn = true;
            }

            logStatus(screenOn ? "screen on" : "screen off");
        }

    }


    public class BluetoothStateReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {

            String status = "";
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {

                // Defaults to BluetoothAdapter.ERROR when the extra is absent, which matches no
                // case and leaves the status empty.
                int state =
                    intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state)
                {

                    // Both the off state and the turning-off transition put the meter into idle
                    // through pauseListenMode.
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:

                        pauseListenMode();

                        status = "Turning Bluetooth off...";
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:

                        status = "Turning Bluetooth on...";
                        break;

                    case BluetoothAdapter.STATE_ON:

                        status = "Bluetooth on";

                        // Mirrors the screen-on path: set up and monitor only while MainActivity
                        // reports the app visible.
                        if (MainActivity.appVisible == true)
                        {

                            setupBluetoothConnection();
                            startMonitoring();
                        }

                        break;

                }

                logStatus(status);
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {

                // Listen references are dropped on every ACL disconnect, for any device, before
                // the address check below.
                if (listenThread != null)
                {

                    listenThread = null;
                    listenHandler = null;
                }

                if (meter != null && meter.getDeviceName() != null)
                {

                    final BluetoothDevice bluetoothDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // only handle disconnect intents for the current meter
                    if (!bluetoothDevice.getAddress().equals(meter.getDeviceAddress()))
                    {

                        return;
                    }

                    /* give system time to disconnect before reconnecting meter */
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs CONNECTION_RESET_DELAY milliseconds later on the receiver
                            // thread's looper, dropping the classic link, and the LE link where
                            // the device has BLE, before monitoring restarts.
                            if (meter != null)
                            {
                                meter.disconnect();
                                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                                {
                                    meter.leDisconnect();
                                }
                            }

                            // reconnect
                            if (LoginFragment.settingsPending == false)
                            {
                                // Monitoring restarts only while LoginFragment has no pending
                                // settings; login confirmation is not checked again here.
                                startMonitoring();
                            }
                        }
                    }, CONNECTION_RESET_DELAY);
                }
            }
        }

    }

    /**
     * Message codes for ListenHandler. Only GOT_CONNECTION has a case; RETRY_LISTEN just causes
     * the listen fields to be cleared.
     */
    private static final int BLE_LISTEN_MODE_GOT_CONNECTION = 2;
    private static final int BLE_LISTEN_MODE_RETRY_LISTEN = 3;

    /**
     * Delay in milliseconds before a disconnected meter is reset and monitoring restarts.
     */
    private static final int CONNECTION_RESET_DELAY = 500;

    // Debugging
    private static final String LOG_TAG = "MonitorMeterService";

    /**
     * Message codes: MESSAGE_STATE_CHANGE goes to stateHandler with the state in arg1, and
     * MESSAGE_SETUP_BLUETOOTH goes to serviceHandler.
     */
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_SETUP_BLUETOOTH = 0;

    /**
     * Set true in onCreate once the adapter lookup succeeds; setup, monitoring and pausing all
     * return early while it is false.
     */
    private boolean bluetoothSupported;
    private BluetoothAdapter bluetoothAdapter;

    // meter references
    private MeterBluetoothConnection meter;

    // XXX main service work thread
    private Looper looper;
    private ServiceHandler serviceHandler;

    // XXX status update thread
    private StateChangeHandler stateHandler;

    // listen mode variables
    private ListenThread listenThread;
    private ListenHandler listenHandler;
    /**
     * Set by enterListenMode and cleared by connectOrImport; while it is true, state 3 reports are
     * ignored.
     */
    private boolean listenModeActive;   // be true, device will enter listen mode

    // binder given to the client
    private final IBinder binder = new LocalBinder();

    private BroadcastReceiver bluetoothStateReceiver;
    private BroadcastReceiver screenReceiver;
    /**
     * Static, so the value is shared across service instances; startMonitoring sets it and
     * pauseListenMode clears it.
     */
    private static boolean mBLEListenFlag = false;

    /**
     * Clears listen mode first. A meter whose name contains none of the five fragments is put back
     * into classic listening; any other meter, including one with a null name, opens
     * ImportActivity. Example: name "TEST-01" lowercases to "test-01", which contains "test-", so
     * the import screen starts; "ABC" goes to listen2.
     */
    private void connectOrImport(boolean bluetoothStackFail)
    {

        listenModeActive = false;

        if (meter != null)
        {

            String name = meter.getDeviceName();

            if (name != null &&
                    (name.toLowerCase().contains("diamond") == false &&
                            name.toLowerCase().contains("fora") == false &&
                            name.toLowerCase().contains("test-")== false &&
                            name.toLowerCase().contains("tng") == false &&
                            name.toLowerCase().contains("3111") == false))
            {
                meter.disconnect();
                meter.listen2();

                return;
            }

            Intent startImport = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
            startImport.setFlags(272629760);
            startImport.putExtra("METER_MAC_ADDRESS", meter.getDeviceAddress());
            startImport.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
            startImport.putExtra("BLE_MODE", false);
            startImport.putExtra("BLUETOOTH_STACK_FAIL", bluetoothStackFail);

            startActivity(startImport);
        }
    }

    private void enterListenMode(boolean isEnabled)
    {

        // Marking listen mode active before the thread starts makes state 3 reports that arrive
        // meanwhile be ignored.
        listenModeActive = true;

        startListenThread();
    }

    public MeterBluetoothConnection getMeter()
    {

        return this.meter;
    }

    /**
     * Installed on the meter in setupBluetoothConnection.
     */
    private MeterBluetoothConnection.ConnectionListener gattCallback = new MeterBluetoothConnection.ConnectionListener()
    {

        @Override
        public void onNotify(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            if (ImportMeterRecordService.isUploadBound == false )
            {
                return;
            }

        }


        @SuppressLint("NewApi")
        @Override
        public void onNotificationEnabled(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {

            // Only a GATT device with a non-null name counts as a connection; the meter is marked
            // connected, and ListenHandler then opens ImportActivity.
            if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getName() != null) {

                BluetoothDevice device = gatt.getDevice();

                meter.connected(device);
                ListenHandler handler = listenHandler;
                if (handler != null)
                {
                    handler.sendEmptyMessage(BLE_LISTEN_MODE_GOT_CONNECTION);
                }
            }

        }


        @SuppressLint("NewApi")
        @Override
        public void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
        }


        @Override
        public void onConnectTimeout() {

            // On a timeout, LE listening restarts and the retry message clears the listen fields,
            // so a later listen-mode entry starts a new thread.
            meter.leDisconnect();
            meter.leListen();

            if (listenHandler != null) {

                listenHandler.sendEmptyMessage(BLE_LISTEN_MODE_RETRY_LISTEN);
            }
        }


        @Override
        public void onConnectionChange(BluetoothGatt gatt, int status, int newState)
        {

            // Any connection change, whatever newState is, is handled like a timeout: the LE link
            // is dropped, LE listening restarts and a retry is posted.
            meter.leDisconnect();
            meter.leListen();

            if (listenHandler != null)
            {
                listenHandler.sendEmptyMessage(BLE_LISTEN_MODE_RETRY_LISTEN);
            }
        }


        @Override
        public void onCharacteristicEvent(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic) {

        }

    };


    private void logStatus(String status)
    {
    }


    /**
     * The flag is cleared before the guard, so a later state 6 report no longer enters listen mode
     * even when the meter is not idled here. The meter is idled only when its state is 1.
     */
    public void pauseListenMode()
    {
        mBLEListenFlag = false;
        Log.e("1111", "Change mBLEListenFlag false.");
        if (bluetoothSupported == false ||
                meter == null ||
                bluetoothAdapter.isEnabled() == false ||
                meter.getState() != 1)
        {
            return;
        }

        /* go into idle mode */

        meter.disconnect();

        // The LE link is dropped only where the device declares the BLE feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            meter.leDisconnect();
        }

        logStatus("pause listen mode");
    }


    /**
     * If a thread exists, LE listening restarts and a retry is posted, and handling that retry
     * nulls both fields. Example: the first call starts thread A, the second restarts listening
     * and posts a retry, and a third call after the retry starts thread B.
     */
    private void startListenThread()
    {

        if (listenThread != null)
        {
            meter.leDisconnect();
            meter.leListen();

            if (listenHandler != null)
            {
                listenHandler.sendEmptyMessage(BLE_LISTEN_MODE_RETRY_LISTEN);
            }

            return;
        }

        if (listenThread == null)
        {
            listenThread = new ListenThread();
            // The handler is created before the thread starts so ListenThread can post its retry
            // to it.
            listenHandler = new ListenHandler(this);

            listenThread.start();
        }
    }


    /**
     * Synchronized because both the background ServiceHandler thread and the broadcast receivers
     * call it. If create throws, meter stays null and a later call tries again; if a later step
     * throws, meter stays set and later calls return early.
     */
    public synchronized void setupBluetoothConnection()
    {
        if (bluetoothSupported == false ||
                meter != null)
        {

            return;
        }

        Log.i(LOG_TAG, "setupAndroidBluetoothConnection()");

        try {
            // initialize our bluetooth meter connectivity
            meter = MeterConnectionFactory.create(stateHandler);
            // The listener must be installed before paired addresses load or any listening starts,
            // so GATT events reach gattCallback.
            meter.setConnectionListener(gattCallback);
            loadPairedMeters();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "setupBluetoothConnection failed", ex);
        }
    }


    public void startMonitoring()
    {

        if (this.bluetoothSupported == false ||
                meter == null ||
                bluetoothAdapter.isEnabled() == false ||
                (MainActivity.locationPermissionDenied == true) )
        {

            // We are not eligible to scan for Bluetooth devices
            return;
        }

        // Listening starts only from state 0; in any state, passing the guard sets mBLEListenFlag.
        if (meter.getState() == 0 )
        {

            meter.listen2();

            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                meter.leListen();
            }

            logStatus("start monitor and listen bt connection");
        }

        mBLEListenFlag = true;
        Log.e("1111", "Change mBLEListenFlag true.");
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return binder;
    }


    /**
     * The looper and both handlers are created before the adapter lookup, so onStartCommand can
     * still post its message when BluetoothUnavailableException is caught. In that case neither
     * receiver is registered.
     */
    @Override
    public void onCreate()
    {
        try {

            HandlerThread handlerThread =
                new HandlerThread("MonitorMeterConnectionServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);

            handlerThread.start();

            this.looper = handlerThread.getLooper();

            this.serviceHandler = new ServiceHandler(this.looper, this);
            this.stateHandler = new StateChangeHandler(this);

            this.bluetoothAdapter = BluetoothUtil.getAdapter();
            bluetoothSupported = true;

            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(bluetoothStateReceiver, filter, RECEIVER_EXPORTED);

            screenReceiver = new ScreenStateReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, screenFilter, RECEIVER_EXPORTED);

        } catch (BluetoothUnavailableException ex) {

            this.bluetoothSupported = false;
            logStatus("not support bt");

        }
    }


    /**
     * Receivers are unregistered only if onCreate got far enough to create them; quitting the
     * looper ends the HandlerThread and discards pending setup messages.
     */
    @Override
    public void onDestroy()
    {

        logStatus("service done");

        if (bluetoothStateReceiver != null)
        {
            unregisterReceiver(bluetoothStateReceiver);
        }
        if (screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
        }

        if (looper != null)
        {
            looper.quit();
        }
    }

    /**
     * Every start posts another setup message; START_STICKY asks the system to recreate the
     * service after it is killed.
     */
    @Override
    public int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId)
    {

        logStatus("service starting");

        // populate message to tell service to set up bluetooth
        final Message msg = this.serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = MESSAGE_SETUP_BLUETOOTH;

        // kick off service
        this.serviceHandler.sendMessage(msg);

        return Service.START_STICKY;
    }


    /**
     * Reads BLE_PAIRED_METER_ADDR_0 to _9 and stops at the first missing or empty slot, so i is
     * the count of contiguous slots. Example: slots 0 and 1 set and slot 2 missing gives two
     * entries and i = 2; ten filled slots give i = 10. The meter must be set before this is
     * called.
     */
    public void loadPairedMeters()
    {

        Map<String, String> macAddrMap = new HashMap<String, String>();

        int i = 0;

        for (i = 0; i < 10; ++ i)
        {
            String keyWord = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);

            if (PreferencesUtils.hasPreference(getApplicationContext(), keyWord) == false) {

                break;
            }

            String address = PreferencesUtils.getPreference(getApplicationContext(), keyWord, "").toString();
            if (TextUtils.isEmpty(address))
            {
                break;
            }

            macAddrMap.put(keyWord, address);
        }

        meter.setPairedAddresses(macAddrMap, i);
    }


    /**
     * Scans the same contiguous slots. On an address match it writes the name only if the stored
     * name still equals the stored address, and it returns true whether or not it wrote. Example:
     * ADDR_1 = NAME_1 = the address means the name is replaced, while NAME_1 = "My meter" is kept.
     * An address not in the slots gives false.
     */
    public boolean updatePairedMeterName(String address, String name)
    {

        int i = 0;

        for (i = 0; i < 10; ++ i)
        {
            String keyWordName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String keyWordAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);

            if (PreferencesUtils.hasPreference(getApplicationContext(), keyWordAddr) == false) {

                break;
            }

            String storedAddress = PreferencesUtils.getPreference(getApplicationContext(), keyWordAddr, "").toString();
            if (TextUtils.isEmpty(storedAddress))
            {
                break;
            }

            if(address.equals(storedAddress) == true)
            {
                String storedName = PreferencesUtils.getPreference(getApplicationContext(), keyWordName, "").toString();
                if(storedName.equals(storedAddress) == true)
                {
                    PreferencesUtils.savePreference(getApplicationContext(), keyWordName, name);
                }

                return true;
            }
        }

        return false;
    }

}
