/*
 * Runs a meter record import through a bound background service and mirrors its progress on
 * screen. onStart reads the arguments, registers a receiver for the service's status broadcasts
 * and, if conditions allow, binds the service. On connection the service gets the meter object,
 * the address and the mode flags, and is told to start. Each broadcast's IMPORT_MESSAGE text is
 * shown. Its action decides whether to wait, unbind, return to main through the host's
 * ImportCallbacks, or show a non-cancelable error alert whose OK also returns to main.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.callback.ImportCallbacks;
import app.transport.MeterBluetoothConnection;
import app.util.UiUtils;
import com.cyrobex.tdlink.hm.ImportActivity;
import com.cyrobex.tdlink.hm.ImportMeterRecordService;
import com.cyrobex.tdlink.hm.R;

public class ImportRecordFragment extends BaseFragment {

    /**
     * An alert with the given message and one OK that calls returnToMain; cancelable is off on
     * both the builder and the fragment, so neither Back nor an outside tap closes it.
     */
    public static class MessageDialogFragment extends DialogFragment {

        private String message;
        private ImportCallbacks listener;

        static MessageDialogFragment newInstance(String message) {
            MessageDialogFragment fragment = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putString("MESSAGE", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.import_title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.returnToMain();
                        }
                    });
            return builder.create();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // Fails at attach time with a clearer ClassCastException when the host activity
                // lacks ImportCallbacks.
                listener = (ImportCallbacks) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity.toString() + " must implement " +
                        ImportCallbacks.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // Read in onCreate, which runs before onCreateDialog builds the alert from it.
            message = args.getString("MESSAGE");
            setCancelable(false);
        }
    }

    private ImportCallbacks listener;
    private RelativeLayout rootLayout;

    private ImageView importCircle;
    private TextView processDescription;

    private String meterMacAddress;
    /**
     * The meter object from the host activity, fetched in startImport and handed to the service on
     * connection; a null value means no binding is made.
     */
    private MeterBluetoothConnection importCallback;
    /**
     * Non-null only after onServiceConnected; unbindImportService does nothing while it is null.
     */
    private ImportMeterRecordService service;
    private boolean startByListenMode;
    private boolean bleMode;
    /**
     * Non-null only between registration and unregisterStatusReceiver, which uses the null to
     * avoid unregistering twice.
     */
    private BroadcastReceiver statusReceiver;

    private void bindImportService() {
        // isUploadBound is a static on the service class, so a binding recorded by any instance
        // blocks a new bind here.
        if (!ImportMeterRecordService.isUploadBound) {
            Intent bindIntent = new Intent(getActivity(), ImportMeterRecordService.class);
            // Binds through the application context, so the binding is not tied to the activity,
            // and unbinding must use the same context, as unbindImportService does.
            getActivity().getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.root_layout);
        importCircle = view.findViewById(R.id.import_circle);
        processDescription = view.findViewById(R.id.process_description);
    }

    public static ImportRecordFragment newInstance(String meterMacAddress, boolean startByListenMode,
                                                   boolean bleMode, boolean bluetoothStackFail) {
        ImportRecordFragment fragment = new ImportRecordFragment();
        // Kept in arguments so the values survive fragment recreation; onStart reads them back on
        // every start.
        Bundle args = new Bundle();
        args.putString("METER_MAC_ADDRESS", meterMacAddress);
        args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
        args.putBoolean("BLE_MODE", bleMode);
        args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
        fragment.setArguments(args);
        return fragment;
    }

    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            String raw = bundle.getString("IMPORT_MESSAGE");

            // Broadcasts that arrive while the fragment is not attached are ignored entirely.
            if (isAdded()) {
                // Defaults: text shown, no finish, no dialog; NO_RECORD_TO_IMPORT and the progress
                // actions have empty branches, so they only update the visible text.
                boolean textSet = true;
                boolean finishImport = false;
                boolean showErrorDialog = false;
                if (action.equals("com.cyrobex.tdlink.hm.EXCEED_RETRY_TIMES")
                        || action.equals("com.cyrobex.tdlink.hm.COMMUICATION_TIMEOUT")
                        || action.equals("com.cyrobex.tdlink.hm.UNKNOWN_EXCEPTION")
                        || action.equals("com.cyrobex.tdlink.hm.BT_NOT_ENABLED_EXCEPTION")) {
                    // Retry, timeout, unknown and Bluetooth-disabled errors end the import: the
                    // service is unbound and the error alert is shown.
                    showErrorDialog = true;

                    unbindImportService();
                } else if (action.equals("com.cyrobex.tdlink.hm.NEED_TO_PAIR_DEVICE")
                        || action.equals("com.cyrobex.tdlink.hm.NEED_TO_SELECT_ONE_METER_TO_IMPORT")
                        || action.equals("com.cyrobex.tdlink.hm.CONNECTED_METER_NOT_CORRECT")
                        || action.equals("com.cyrobex.tdlink.hm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE")
                        || action.equals("com.cyrobex.tdlink.hm.NOT_SUPPORT_METER")) {
                    // Pairing, meter-selection and unsupported-meter problems show the alert but
                    // keep the service bound.
                    showErrorDialog = true;
                } else if (action.equals("com.cyrobex.tdlink.hm.NO_RECORD_TO_IMPORT")) {

                } else if (action.equals("com.cyrobex.tdlink.hm.IMPORT_SUCCESSFUL")) {
                    // Success unbinds the service but keeps the text visible and stays on this
                    // screen.
                    unbindImportService();
                } else if (action.equals("com.cyrobex.tdlink.hm.NOT_SUPPORT_BLUETOOTH")) {
                    // Missing Bluetooth support shows the alert without unbinding.
                    showErrorDialog = true;
                } else if (action.equals("com.cyrobex.tdlink.hm.READY_START_IMPORT")
                        || action.equals("com.cyrobex.tdlink.hm.CONNECTING_METER")
                        || action.equals("com.cyrobex.tdlink.hm.CONNECT_METER_SUCCESS")
                        || action.equals("com.cyrobex.tdlink.hm.IMPORTING")) { // show message up till these point
                } else if (action.equals("com.cyrobex.tdlink.hm.FINISH_IMPORT")
                        || action.equals("com.cyrobex.tdlink.hm.GET_SN_SUCCESSFUL")) {
                    // FINISH_IMPORT and GET_SN_SUCCESSFUL both hide the text, unbind and return to
                    // main.
                    textSet = false;
                    finishImport = true;

                    unbindImportService();
                } else {
                    textSet = false;
                }

                // The text is set before visibility is decided, so a hidden view still holds the
                // latest message.
                processDescription.setText(raw);
                Log.e("0901", "mProcessDescription.setText:" + raw);

                if (textSet) {
                    if (processDescription.getVisibility() != View.VISIBLE) {
                        processDescription.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (processDescription.getVisibility() != View.INVISIBLE) {
                        processDescription.setVisibility(View.INVISIBLE);
                    }
                }

                // No branch sets both flags, so at most one of these two steps runs for a
                // broadcast.
                if (finishImport) {
                    listener.returnToMain();
                } else if (showErrorDialog) {
                    showErrorDialog(raw);
                }
            }
        }
    }

    private void registerStatusReceiver() {
        // A new receiver is made on each start; the filter below lists the same 18 actions that
        // the receiver's branches name.
        statusReceiver = new StatusReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.cyrobex.tdlink.hm.READY_START_IMPORT");
        intentFilter.addAction("com.cyrobex.tdlink.hm.NEED_TO_PAIR_DEVICE");
        intentFilter.addAction("com.cyrobex.tdlink.hm.UNKNOWN_EXCEPTION");
        intentFilter.addAction("com.cyrobex.tdlink.hm.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
        intentFilter.addAction("com.cyrobex.tdlink.hm.CONNECTED_METER_NOT_CORRECT");
        intentFilter.addAction("com.cyrobex.tdlink.hm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
        intentFilter.addAction("com.cyrobex.tdlink.hm.EXCEED_RETRY_TIMES");
        intentFilter.addAction("com.cyrobex.tdlink.hm.NOT_SUPPORT_METER");
        intentFilter.addAction("com.cyrobex.tdlink.hm.CONNECTING_METER");
        intentFilter.addAction("com.cyrobex.tdlink.hm.CONNECT_METER_SUCCESS");
        intentFilter.addAction("com.cyrobex.tdlink.hm.IMPORTING");
        intentFilter.addAction("com.cyrobex.tdlink.hm.IMPORT_SUCCESSFUL");
        intentFilter.addAction("com.cyrobex.tdlink.hm.NO_RECORD_TO_IMPORT");
        intentFilter.addAction("com.cyrobex.tdlink.hm.COMMUICATION_TIMEOUT");
        intentFilter.addAction("com.cyrobex.tdlink.hm.NOT_SUPPORT_BLUETOOTH");
        intentFilter.addAction("com.cyrobex.tdlink.hm.FINISH_IMPORT");
        intentFilter.addAction("com.cyrobex.tdlink.hm.BT_NOT_ENABLED_EXCEPTION");
        intentFilter.addAction("com.cyrobex.tdlink.hm.GET_SN_SUCCESSFUL");
        // Not exported, so only broadcasts from this app reach the receiver; it is registered on
        // the activity and must be unregistered in onStop or on disconnect.
        getActivity().registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast to LocalBinder only works when the service runs in this process and returns
            // that binder type.
            ImportMeterRecordService.LocalBinder boundService = (ImportMeterRecordService.LocalBinder) binder;
            service = boundService.getService();

            ImportMeterRecordService.isUploadBound = true;
            // The service is fully configured before startImport: listen mode sets rescan and BLE
            // mode sets forced reconnect.
            service.setUploadConnection(this);
            service.setMeterDevice(importCallback);
            service.setDeviceAddress(meterMacAddress);
            service.setRescanAllowed(startByListenMode);
            service.setForceReconnect(bleMode);
            service.startImport();
            // The host is told the import is done right after the start request is made.
            listener.markImportDone();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process is lost, not on a normal unbind; both
            // static flags are reset and status broadcasts stop.
            ImportMeterRecordService.isUploadBound = false;
            ImportActivity.importDone = false;
            unregisterStatusReceiver();
        }
    };

    private void setupKeyListener() {
        rootLayout.setOnKeyListener(keyListener);
    }

    private void setupProcessView() {
        // Focusing the root in touch mode lets it receive key events, so keyListener can act on
        // them.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        processDescription.setVisibility(View.VISIBLE);
        // Starts from the service's last recorded message, which keeps text from an earlier run if
        // there is one.
        processDescription.setText(ImportMeterRecordService.lastMessageText);
    }

    // Consumes every key except Home and Power
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back is consumed too, so this screen cannot be left with Back while the root has
            // focus.
            return keyCode != KeyEvent.KEYCODE_HOME
                    && keyCode != KeyEvent.KEYCODE_POWER;

        }
    };

    private void showErrorDialog(String message) {
        // Asks the host to release its screen lock, then stops the spinner and hides the status
        // text before the alert appears.
        listener.releaseScreenLock();

        importCircle.clearAnimation();
        processDescription.setVisibility(View.INVISIBLE);

        ImportRecordFragment.MessageDialogFragment dialog = ImportRecordFragment.MessageDialogFragment.newInstance(message);
        // The tag matches the one onStop uses to dismiss the alert.
        dialog.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    private void unbindImportService() {
        // Does nothing unless the static flag is set and this instance has received its service,
        // so a binding made through another connection is left alone.
        if (ImportMeterRecordService.isUploadBound && service != null) {
            try {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                ImportMeterRecordService.isUploadBound = false;
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        meterMacAddress = args.getString("METER_MAC_ADDRESS");
        startByListenMode = args.getBoolean("START_IMPORT_BY_LISTEN_MODE");
        bleMode = args.getBoolean("BLE_MODE");
        // If the Bluetooth stack failed, the error alert is shown and the receiver is not
        // registered or the import started.
        if (!args.getBoolean("BLUETOOTH_STACK_FAIL")) {
            registerStatusReceiver();
            startImport(meterMacAddress, startByListenMode, bleMode);
        } else {
            showErrorDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }

    @Override
    public void onStop() {
        // Only the receiver, the alert and the spinner are cleared here; the service binding is
        // left in place.
        super.onStop();

        UiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");

        importCircle.clearAnimation();
        unregisterStatusReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ImportCallbacks) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement " + ImportCallbacks.class.getName());
        }
    }

    public void startImport(String meterMacAddress, boolean startImportByListenMode, boolean bleMode) {
        importCallback = listener.getMeter();
        this.meterMacAddress = meterMacAddress;
        startByListenMode = startImportByListenMode;
        this.bleMode = bleMode;

        // When the service's last message code is 16, no new import starts: any binding is
        // released and that last message is shown in the alert.
        if (ImportMeterRecordService.lastMessageWhat != 16) {
            importCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));
            // Unbinding first clears isUploadBound when this instance was connected, so
            // bindImportService below is not skipped.
            unbindImportService();
            // A bind happens only with a meter object and a non-empty address; otherwise only the
            // spinner runs.
            if (importCallback != null && !TextUtils.isEmpty(meterMacAddress)) {
                bindImportService();
            }
        } else {
            unbindImportService();
            showErrorDialog(ImportMeterRecordService.lastMessageText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment non-cancelable, while keyListener separately consumes Back on the
        // root view.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.import_record, container, false);
        bindViews(rootView);
        // setupProcessView uses processDescription and rootLayout, so it must run after bindViews.
        setupProcessView();
        setupKeyListener();
        return rootView;
    }

}
