/*
 * Runs the import screen for one meter. On creation it clears the import notification, keeps the
 * screen on, and adds an ImportRecordFragment built from the intent extras, or reattaches the one
 * already stored under the same tag. From onStart to onStop it binds to
 * MonitorMeterConnectionService. Once the binder arrives and the service holds a meter, the
 * fragment is told to start importing with the stored MAC, listen and BLE flags. The fragment
 * reaches back through ImportCallbacks to get the meter, release the screen lock, record
 * completion or go back to MainActivity.
 */
package com.cyrobex.tdlink.hm;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ImportCallbacks;

import app.transport.MeterBluetoothConnection;

import app.ui.ImportRecordFragment;

/**
 * This implements the UI for the import process and uses Fragment
 */
public class ImportActivity extends FragmentActivity implements ImportCallbacks {

    /**
     * Static, so it outlives any one instance; markImportDone sets it and returnToMain clears it.
     */
    public static boolean importDone = false;
    /**
     * Static; true only from onResume until onStop, and reset in onCreate.
     */
    public static boolean resumed = false;
    private boolean bleMode;
    private String meterMac;
    private boolean listenMode;
    private MonitorMeterConnectionService monitorService;
    private boolean serviceBound = false;
    /**
     * On connect it stores the service from the local binder and at once tries to start the
     * import; on disconnect it drops the reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 连接已经打开，获取实例。
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            monitorService = binder.getService();
            serviceBound = true;

            notifyServiceReady();
        }

        public void onServiceDisconnected(ComponentName className) {
            monitorService = null;
            serviceBound = false;
        }

    };

    private void bindMonitorService() {
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);

        // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
        // brings it up.
        bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void cancelImportNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the notification posted under this id, whether or not it is still showing.
        mNotificationManager.cancel(1387);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void notifyServiceReady() {
        // The import starts only if the service already holds a meter connection; otherwise
        // nothing happens on this connect.
        if (serviceBound == true && monitorService.getMeter() != null) {
            Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(
                    "FRAGMENT_IMPORT_DIALOG");
            if (fragment != null) {
                ((ImportRecordFragment) fragment).startImport(meterMac,
                        listenMode,bleMode);
            }
        }
    }

    private void unbindMonitorService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void releaseScreenLock() {
        clearKeepScreenOn();
    }

    @Override
    public MeterBluetoothConnection getMeter() {
        // Gives null whenever no binding is held, so callers must handle a missing meter.
        return serviceBound ? monitorService.getMeter() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resumed = false;
        cancelImportNotification();

        // Started by the import service in state 16: go back to the main screen.
        Bundle extra = getIntent().getExtras();
        // Calling finish inside returnToMain does not stop onCreate, so the fragment setup below
        // still runs before the activity closes.
        if (extra != null
                && extra.getBoolean("START_BY_IMPORT_SERVICE", false) == true) {
            int state = extra.getInt("STATE", 0);
            if (state == 16) {
                returnToMain();
            }
        }

        setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "FRAGMENT_IMPORT_DIALOG");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // A fragment found under the tag was restored by the fragment manager; reattaching it
        // avoids adding a second import fragment. In this branch the extras must be present,
        // because there is no null check as there is in onStart.
        if (fragment == null) {
            boolean btStackFail = getIntent().getExtras().getBoolean("BLUETOOTH_STACK_FAIL");
            meterMac = getIntent().getExtras().getString(
                    "METER_MAC_ADDRESS");
            listenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
            fragmentTransaction.add(R.id.fragment_stack,
                    ImportRecordFragment.newInstance(meterMac, listenMode, bleMode, btStackFail),
                    "FRAGMENT_IMPORT_DIALOG");
            fragmentTransaction.setTransition(4099);
        } else {
            fragmentTransaction.attach(fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Extras are read again on every start because onStop unbinds, so each visible period
        // holds its own binding.
        if (getIntent().getExtras() != null) {
            meterMac = getIntent().getExtras().getString(
                    "METER_MAC_ADDRESS");
            listenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
            bindMonitorService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        clearKeepScreenOn();
        // Unbinding here pairs with the bind in onStart and stops the activity holding the service
        // while hidden.
        unbindMonitorService();
    }

    @Override
    public void markImportDone() {
        importDone = true;
    }

    @Override
    public void returnToMain() {
        importDone = false;

        Intent intent;
        // The state is read before the static fields are reset, so MainActivity still receives it.
        int importLastState = ImportMeterRecordService.lastMessageWhat;
        ImportMeterRecordService.lastMessageWhat = 0;
        ImportMeterRecordService.lastMessageText = "";

        unbindMonitorService();
        cancelImportNotification();
        intent = new Intent(this, MainActivity.class);
        // NEW_TASK with BROUGHT_TO_FRONT reuses the main screen if it is already running; finish
        // then removes this screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        intent.putExtra("IMPORT_LAST_STATE", importLastState);
        startActivity(intent);
        this.finish();
    }

}
