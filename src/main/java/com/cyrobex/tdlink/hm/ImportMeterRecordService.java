/*
 * Imports meter readings on a worker thread, reporting each step as a state number. The setters on
 * the bound service must be called before startImport, because the thread reads the meter
 * connection and device address, and the notification reads the two flags. ImportThread only
 * queues states on UiHandler, which turns each state into text on the main thread and uses the
 * number as an index into ACTIONS. A reading already imported is recognised by comparing its raw
 * bytes with the last_import value kept for that meter's record, so only newer readings are added.
 * When the thread ends it always disconnects the meter and posts unbindSelf to the same handler.
 */
package com.cyrobex.tdlink.hm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.demo.LabResultImporter;
import app.labresult.LabEntry;
import app.labresult.SampleResult;
import app.labresult.TextResult;
import app.model.MeterInfo;
import app.model.Sample;
import app.transport.MeterBluetoothConnection;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

import bluetooth.BluetoothUtil;

import exception.BluetoothUnavailableException;
import exception.NoResponseException;
import exception.UnsupportedMeterException;

import meter.MeterFactory;
import meter.protocol.MeterCommand;

import model.RecordPage;

/**
 * Imports the readings of a meter into the logbook: ImportRecordFragment binds it, hands it the meter
 * connection and address and starts it. The import runs on its own thread; every step is kept in
 * lastMessageWhat/lastMessageText, broadcast to the fragment and, while the import screen is not in
 * front, shown in notification 1387.
 */
public class ImportMeterRecordService extends Service {

    //Status, numbered in the order the fragment registers the actions; 16 ends the import
    public static final int STATE_READY_START_IMPORT = 1;
    /**
     * Each value is used directly as an index into ACTIONS, so any new state needs an entry at the
     * same position there.
     */
    public static final int STATE_UNKNOWN_EXCEPTION = 3;
    public static final int STATE_NOT_SUPPORT_METER = 8;
    public static final int STATE_CONNECTING_METER = 9;
    public static final int STATE_CONNECT_METER_SUCCESS = 10;
    public static final int STATE_IMPORTING = 11;
    public static final int STATE_IMPORT_SUCCESSFUL = 12;
    public static final int STATE_NO_RECORD_TO_IMPORT = 13;
    public static final int STATE_COMMUICATION_TIMEOUT = 14;
    public static final int STATE_NOT_SUPPORT_BLUETOOTH = 15;
    public static final int STATE_FINISH_IMPORT = 16;
    public static final int STATE_BT_NOT_ENABLED_EXCEPTION = 17;

    private static final String EXTRA_IMPORT_MESSAGE = "IMPORT_MESSAGE";

    private static final String CHANNEL_ID = "CHANNEL_ID_2";
    private static final CharSequence CHANNEL_NAME = "CHANNEL_NAME_2";
    private static final int NOTIFICATION_ID = 1387;
    /**
     * These fields are static so a screen can read the latest state without binding. They are
     * written only by UiHandler, on the main thread.
     */
    public static int lastMessageWhat;
    public static String lastMessageText = "";
    /**
     * unbindSelf releases the stored connection only while this flag is true, and then clears it.
     */
    public static boolean isUploadBound = false;

    private final IBinder binder = new LocalBinder();

    private UiHandler uiHandler;
    private ServiceConnection boundConnection;
    private ImportThread importThread;
    private String lastStatusText;
    private SQLiteDatabase database;
    private MeterBluetoothConnection meter;
    private String deviceAddress;
    /**
     * This flag and forceReconnect are used here only as extras on the notification intent, so
     * ImportActivity reopens in the same mode.
     */
    private boolean rescanAllowed;
    private boolean forceReconnect;

    private static class UiHandler extends Handler {
        /**
         * Holding the service weakly means a queued message does not keep it alive; once the
         * reference is cleared, the message is dropped.
         */
        private final WeakReference<ImportMeterRecordService> serviceRef;

        public UiHandler(ImportMeterRecordService service) {
            super();
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            if (message == null || serviceRef == null) return;
            ImportMeterRecordService service = serviceRef.get();
            if (service == null) return;

            String messageText;
            switch (message.what) {
                case STATE_FINISH_IMPORT:
                    // The finish state repeats the text of the state sent just before it. For
                    // example, 13 (no records) sets the import_title text, and 16 then shows that
                    // same text.
                    messageText = service.lastStatusText;
                    break;
                case STATE_UNKNOWN_EXCEPTION:
                case STATE_COMMUICATION_TIMEOUT:
                case STATE_BT_NOT_ENABLED_EXCEPTION:
                    // Unknown errors, timeouts and Bluetooth being off all share the one text that
                    // asks the user to check Bluetooth.
                    messageText = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
                    break;
                case STATE_NOT_SUPPORT_METER:
                    messageText = service.getString(R.string.confirm_pairing_and_selected_list);
                    break;
                case STATE_NOT_SUPPORT_BLUETOOTH:
                    messageText = service.getString(R.string.android_device_not_support_bluetooth);
                    break;
                // The default text covers the progress and outcome states 1 and 9 to 13.
                default:
                    messageText = service.getString(R.string.import_title);
                    break;
            }

            // The notification is shown only while the import screen is not resumed; the broadcast
            // below is sent in either case.
            if (!ImportActivity.resumed) {
                service.showNotification(messageText, message.what);
            }

            service.lastStatusText = messageText;
            lastMessageWhat = message.what;
            lastMessageText = messageText;

            // The state number picks the action, for example 16 gives FINISH_IMPORT. It must be
            // between 1 and 18 to land on a named action.
            Intent intent = new Intent(ACTIONS[message.what]);
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(service.getPackageName());
            intent.putExtra(EXTRA_IMPORT_MESSAGE, messageText);
            service.sendBroadcast(intent);
        }
    }

    // the broadcast action of each state
    private static final String[] ACTIONS = {
            null,
            "com.cyrobex.tdlink.hm.READY_START_IMPORT",
            "com.cyrobex.tdlink.hm.NEED_TO_PAIR_DEVICE",
            "com.cyrobex.tdlink.hm.UNKNOWN_EXCEPTION",
            "com.cyrobex.tdlink.hm.NEED_TO_SELECT_ONE_METER_TO_IMPORT",
            "com.cyrobex.tdlink.hm.CONNECTED_METER_NOT_CORRECT",
            "com.cyrobex.tdlink.hm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE",
            "com.cyrobex.tdlink.hm.EXCEED_RETRY_TIMES",
            "com.cyrobex.tdlink.hm.NOT_SUPPORT_METER",
            "com.cyrobex.tdlink.hm.CONNECTING_METER",
            "com.cyrobex.tdlink.hm.CONNECT_METER_SUCCESS",
            "com.cyrobex.tdlink.hm.IMPORTING",
            "com.cyrobex.tdlink.hm.IMPORT_SUCCESSFUL",
            "com.cyrobex.tdlink.hm.NO_RECORD_TO_IMPORT",
            "com.cyrobex.tdlink.hm.COMMUICATION_TIMEOUT",
            "com.cyrobex.tdlink.hm.NOT_SUPPORT_BLUETOOTH",
            "com.cyrobex.tdlink.hm.FINISH_IMPORT",
            "com.cyrobex.tdlink.hm.BT_NOT_ENABLED_EXCEPTION",
            "com.cyrobex.tdlink.hm.GET_SN_SUCCESSFUL"
    };

    public class LocalBinder extends Binder {
        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    public void setUploadConnection(ServiceConnection boundConnection) {
        this.boundConnection = boundConnection;
    }

    public void setMeterDevice(MeterBluetoothConnection meter) {
        this.meter = meter;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setRescanAllowed(boolean rescanAllowed) {
        this.rescanAllowed = rescanAllowed;
    }

    public void setForceReconnect(boolean forceReconnect) {
        this.forceReconnect = forceReconnect;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        database = DbHelper.getInstance(getApplicationContext()).getDatabase();
        uiHandler = new UiHandler(this);
    }

    private void showNotification(String message, int what) {
        Intent notificationIntent = new Intent(this, ImportActivity.class);
        notificationIntent.putExtra("START_BY_IMPORT_SERVICE", true);
        notificationIntent.putExtra("STATE", what);
        notificationIntent.putExtra("METER_MAC_ADDRESS", deviceAddress);
        notificationIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", rescanAllowed);
        notificationIntent.putExtra("BLE_MODE", forceReconnect);
        notificationIntent.putExtra("BLUETOOTH_STACK_FAIL", false);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new state rewrites the extras of one
        // shared pending intent, so tapping opens ImportActivity at the latest state.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves that channel in place, so this
            // call is repeated on every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_launcher)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.import_title))
                .setContentText(message);
        // a spinner while the import goes on; an ending or failed one shows its text alone
        if (what == STATE_READY_START_IMPORT || (what >= STATE_CONNECTING_METER && what <= STATE_IMPORTING)) {
            // States 1, 9, 10 and 11 get an indeterminate bar; all other states show only their
            // text.
            builder.setProgress(0, 0, true);
        }
        // Every state uses the same id, so each notification replaces the previous one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The reading's frames, as meter_profile.last_import keeps them for the newest reading imported.
     */
    private static byte[] rawOf(LabEntry entry) {
        // The text is encoded with the platform default charset, so the comparison with
        // last_import only matches if both sides were encoded the same way.
        return entry.joinValues().getBytes();
    }

    private class ImportThread extends Thread {
        @Override
        public void run() {
            Context context = getApplicationContext();
            try {
                uiHandler.sendEmptyMessage(STATE_READY_START_IMPORT);
                // If Bluetooth is off, the thread stops before touching the meter; the finally
                // block still disconnects and unbinds.
                if (!BluetoothUtil.getAdapter().isEnabled()) {
                    uiHandler.sendEmptyMessage(STATE_BT_NOT_ENABLED_EXCEPTION);
                    return;
                }

                // a meter picked by hand is not connected yet: the phone connects to it
                if (!meter.connected) {
                    uiHandler.sendEmptyMessage(STATE_CONNECTING_METER);
                    // The device is looked up from deviceAddress, so setDeviceAddress must have
                    // been called before startImport.
                    meter.connect(context, BluetoothUtil.findRemoteDevice(deviceAddress));
                }
                MeterCommand command = MeterFactory.createMeter(meter);
                // A null command means the factory has no protocol for this meter.
                if (command == null) {
                    uiHandler.sendEmptyMessage(STATE_NOT_SUPPORT_METER);
                    return;
                }
                uiHandler.sendEmptyMessage(STATE_CONNECT_METER_SUCCESS);

                SampleResult projectInfo = command.readMeterInfo();
                TextResult serialNo = command.readSettingSnapshot();
                // A missing project info gives an empty code, whereas the serial number is used as
                // it is returned.
                String projectCode = projectInfo != null ? projectInfo.getLabel() : "";
                PreferencesUtils.savePreference(context, "SERIAL_NO", serialNo.getText());
                PreferencesUtils.savePreference(context, "PROJ_CODE", projectCode);

                boolean demo = Boolean.valueOf(PreferencesUtils.getPreference(context, "DEMO_MODE", false).toString());
                LabResultImporter importer = new LabResultImporter(database, demo, context);
                // The record is created if needed before findRecord, so findRecord returns either
                // the new row or the existing one for this address.
                importer.createIfAbsent(deviceAddress, projectCode, serialNo.getText());
                MeterInfo meterInfo = importer.findRecord(deviceAddress);

                // newest first, down to the newest reading of the last import
                uiHandler.sendEmptyMessage(STATE_IMPORTING);
                RecordPage page = command.readParamCount(Sample.CurrentUser);
                List<LabEntry> entries = new ArrayList<>();
                // Worked example: with a count of 5, if index 2 equals last_import then readings 0
                // and 1 are imported; if nothing matches, all 5 are imported.
                for (int i = 0; i < page.getCount(); i++) {
                    LabEntry entry = command.executeCommand(i, Sample.CurrentUser);
                    if (Arrays.equals(rawOf(entry), meterInfo.getLastImport())) {
                        break;
                    }
                    entries.add(entry);
                }
                // The meter's clock is set only after all readings have been read.
                command.setTime(new Date());

                if (entries.isEmpty()) {
                    uiHandler.sendEmptyMessage(STATE_NO_RECORD_TO_IMPORT);
                } else {
                    importer.importRecords(context, entries, meterInfo, GlucoseUtils.loadMealTimes(context), false, 0);
                    // Index 0 is the newest reading, so it becomes the stop marker for the next
                    // import.
                    meterInfo.setLastImport(rawOf(entries.get(0)));
                    importer.updateRecord(meterInfo);
                    // the logbook opens on the kind of the newest reading
                    Cursor cursor = database.rawQuery("SELECT m_type FROM medical_record ORDER BY _id DESC LIMIT 1", null);
                    // If medical_record is empty, the stored measure type is left unchanged.
                    if (cursor.moveToFirst()) {
                        PreferencesUtils.savePreference(context, "IMPORT_LASTED_MEASURETYPE", cursor.getInt(0));
                    }
                    cursor.close();
                    uiHandler.sendEmptyMessage(STATE_IMPORT_SUCCESSFUL);
                }
                // The finish state follows both success and no-records outcomes. After an
                // exception it is not sent, so the error state is the last one broadcast.
                uiHandler.sendEmptyMessage(STATE_FINISH_IMPORT);
            } catch (NoResponseException e) {
                uiHandler.sendEmptyMessage(STATE_COMMUICATION_TIMEOUT);
            } catch (UnsupportedMeterException e) {
                uiHandler.sendEmptyMessage(STATE_NOT_SUPPORT_METER);
            } catch (BluetoothUnavailableException e) {
                uiHandler.sendEmptyMessage(STATE_NOT_SUPPORT_BLUETOOTH);
            } catch (Exception e) {
                Log.e("ImportMeterRecordService", "import fail", e);
                uiHandler.sendEmptyMessage(STATE_UNKNOWN_EXCEPTION);
            } finally {
                // the next import connects to the meter picked for it
                meter.disconnect();
                // Clearing the thread reference lets startImport begin a new import.
                importThread = null;
                // unbindSelf is posted to the same handler after the state messages, so all queued
                // states are broadcast before the binding is released.
                uiHandler.post(unbindSelf);
            }
        }
    }

    // lets go of the fragment's binding when the fragment is no longer there to do it
    private final Runnable unbindSelf = new Runnable() {
        @Override
        public void run() {
            if (isUploadBound && boundConnection != null) {
                getApplicationContext().unbindService(boundConnection);
                isUploadBound = false;
            }
        }
    };

    public void startImport() {
        // A call made while an import is still running is ignored.
        if (importThread == null) {
            importThread = new ImportThread();
            importThread.start();
        }
    }
}
