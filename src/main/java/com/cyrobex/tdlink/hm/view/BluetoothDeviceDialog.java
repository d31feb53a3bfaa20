/*
 * Lists the paired Bluetooth devices whose names pass a filter, and hands the chosen device's
 * address to the host activity through its StringCallback. The first show() call does not display
 * anything. If Bluetooth is on, it starts PairedDeviceScanThread, which fills the shared devices
 * field and posts results to DialogHandler on the looper of the thread that built the dialog. On a
 * non-empty result the handler sets readyToShow, calls show() a second time to actually display
 * the dialog, and then fills the list through showDeviceList(). Empty results and errors end in a
 * MessageDialogFragment alert instead, and clearing scanThread lets a later show() scan again.
 */
package com.cyrobex.tdlink.hm.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

import app.ui.StringCallback;
import bluetooth.BluetoothUtil;
import exception.BluetoothUnavailableException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BluetoothDeviceDialog extends Dialog {
    private ListView listView = null;
    private Button cancelButton;

    private List<BluetoothDevice> devices;
    /**
     * Created lazily by DialogHandler.showProgress and reused on later scans, so every
     * PROCESSING_START shows the same spinner instance.
     */
    public ProgressDialog progressDialog;

    /**
     * Non-null while a scan is in flight. startScan refuses to start a second thread until the
     * handler clears this field.
     */
    private PairedDeviceScanThread scanThread;
    /**
     * Built in the constructor with no explicit Looper, so messages from the scan thread are
     * handled on the constructing thread.
     */
    private DialogHandler handler;

    /**
     * The clicked row's position indexes straight into devices, because showDeviceList builds its
     * rows from devices in the same order.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            CheckedTextView view = (CheckedTextView) v.findViewById(R.id.ctv_item);

            String address = devices.get(position).getAddress();
            // An address of "N/A" or an empty address is not reported, but the dialog is still
            // dismissed. The host cast throws ClassCastException if the activity does not
            // implement StringCallback.
            if(!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                ((StringCallback)host).onResult(address);
            }

            dismiss();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private FragmentActivity host;

    /**
     * Constructor
     */
    public BluetoothDeviceDialog(Context context) {
        super(context);
        handler = new DialogHandler(this);
        // The context must be a FragmentActivity. It is used both as the result callback and for
        // its support FragmentManager when alerts are shown.
        host = (FragmentActivity)context;
    }

    /**
     * Find view
     */
    private void findViews() {
        listView = (ListView) findViewById(R.id.lv_content);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
    }

    /**
     * Show meter list
     */
    private void showDeviceList() {
        // clear list
        if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
            listView.removeAllViews();
        }

        // find device name
        List<String> meterNameList = new ArrayList<>();
        // Names are collected in the same order as devices, so list position i always refers to
        // devices.get(i).
        for (int i = 0; i < devices.size(); i++) {
            meterNameList.add(devices.get(i).getName());
        }

        // With exactly one matching device, no choice is offered: its address goes to the host at
        // once and the dialog closes.
        if(meterNameList.size() == 1) {
            String address = devices.get(0).getAddress();
            if(!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                ((StringCallback)host).onResult(address);
            }
            dismiss();
        } else {
            // set adapter
            DeviceListAdapter adapter = new DeviceListAdapter(this.getContext(), meterNameList);
            listView.setAdapter(adapter);
            listView.setSelection(0);
        }
    }

    /**
     * Start scanning
     */
    private void startScan() {
        // Guards against a second concurrent scan when show() is called again before the handler
        // has reported back.
        if (scanThread == null) {
            scanThread = new PairedDeviceScanThread();
            scanThread.start();
        }
    }

    /**
     * Bind listeners
     */
    private void bindListeners() {
        listView.setOnItemClickListener(itemClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public boolean readyToShow;

    @Override
    public void show() {
        // The layout is set and views are rebound on every call, including the second call the
        // handler makes before showDeviceList uses listView.
        setContentView(R.layout.listview_dialog);

        findViews();
        bindListeners();

        final BluetoothAdapter appAdapter = BluetoothUtil.getAdapter();

        // No adapter means the call silently does nothing. A disabled adapter only raises
        // MainActivity.btEnablePending and returns without scanning or showing.
        if (appAdapter == null) {
            return;
        } else if (!appAdapter.isEnabled()) {
            MainActivity.btEnablePending = true;

            return;
        }

        // Two-pass display: the handler sets readyToShow before calling show() again. Resetting it
        // here means the next external show() starts a fresh scan instead of reopening stale
        // results.
        if (readyToShow) {
            readyToShow = false;

            super.show();
        } else {
            startScan();
        }
    }


    /**
     * Scans the paired devices
     */
    private class PairedDeviceScanThread extends Thread {
        @Override
        public void run() {
            try {
                // Progress and results go through the handler rather than touching views from this
                // background thread.
                handler.sendEmptyMessage(DialogHandler.PROCESSING_START);

                Bundle data = new Bundle();

                // May throw BluetoothUnavailableException, which the first catch turns into
                // BLUETOOTH_NOT_SUPPORTED.
                List<BluetoothDevice> devices = BluetoothUtil.getBondedDevices();
                // Replaces the shared list from this thread. The handler later reads it in
                // showDeviceList and the click listener.
                BluetoothDeviceDialog.this.devices = new ArrayList<>();
                ArrayList<String> pairedMeters = new ArrayList<>();
                String pairedName;
                Locale locale = BluetoothDeviceDialog.this.getContext().getResources().getConfiguration().locale;

                // Devices with a null name are skipped. The rest are kept if
                // BluetoothUtil.isSupportedDevice accepts the lowercased name, or if it contains
                // one of the fixed substrings, matched in the configured locale. All three
                // branches record the device the same way.
                for (BluetoothDevice aDevice : devices) {
                    if (aDevice.getName() == null) continue;
                    if(BluetoothUtil.isSupportedDevice(aDevice.getName().toLowerCase(locale))) {
                        // Each entry is encoded as "name/address", which the handler splits apart
                        // again.
                        pairedName = aDevice.getName() + "/" + aDevice.getAddress();
                        pairedMeters.add(pairedName);
                        BluetoothDeviceDialog.this.devices.add(aDevice);
                    } else if (aDevice.getName().toLowerCase(locale).contains("diamond") ||
                            aDevice.getName().toLowerCase(locale).contains("fora") ||
                            aDevice.getName().toLowerCase(locale).contains("test-") ||
                            aDevice.getName().toLowerCase(locale).contains("tng") ||
                            aDevice.getName().toLowerCase(locale).contains("3111")) {
                        pairedName = aDevice.getName() + "/" + aDevice.getAddress();
                        pairedMeters.add(pairedName);
                        BluetoothDeviceDialog.this.devices.add(aDevice);
                    } else if(aDevice.getName().toLowerCase(locale).contains("knv v125") || aDevice.getName().toLowerCase(locale).contains("diamond balance")) {
                        pairedName = aDevice.getName() + "/" + aDevice.getAddress();
                        pairedMeters.add(pairedName);
                        BluetoothDeviceDialog.this.devices.add(aDevice);
                    }
                }

                // The unfiltered bonded list is tested here, not pairedMeters. So with bonded
                // devices but no match, an empty list is sent and the handler shows the pairing
                // alert from its SHOW_DEVICE_LIST branch; SHOW_CONFIRM_ALERT is sent only when
                // nothing is bonded at all.
                if (devices.size() > 0) {
                    Message msg = handler.obtainMessage(DialogHandler.SHOW_DEVICE_LIST);
                    data.clear();
                    data.putStringArrayList("PAIRED_METER", pairedMeters);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(DialogHandler.SHOW_CONFIRM_ALERT);
                }
            } catch (BluetoothUnavailableException e) {
                Log.e(BluetoothDeviceDialog.class.getName(), "not support bluetooth", e);
                handler.sendEmptyMessage(DialogHandler.BLUETOOTH_NOT_SUPPORTED);
            } catch (Exception e) {
                Log.e(BluetoothDeviceDialog.class.getName(), "get paried meter error", e);
                handler.sendEmptyMessage(DialogHandler.PROCESSING_END_WITH_ERROR);
            }
        }
    }

    /**
     * Handler
     */
    private class DialogHandler extends Handler {
        /**
         * Message codes posted by PairedDeviceScanThread; handleMessage dispatches on them.
         */
        final static int SHOW_DEVICE_LIST = 0;
        final static int PROCESSING_END_WITH_ERROR = 1;
        final static int BLUETOOTH_NOT_SUPPORTED = 2;
        final static int PROCESSING_START = 3;
        final static int SHOW_CONFIRM_ALERT = 4;

        /**
         * If the referenced dialog has been cleared, handleMessage ignores every message.
         */
        private final WeakReference<BluetoothDeviceDialog> activityRef;

        /**
         * Constructor
         */
        public DialogHandler(BluetoothDeviceDialog dialog) {
            activityRef = new WeakReference<BluetoothDeviceDialog>(dialog);
        }

        /**
         * Dismiss progress
         */
        private void dismissProgress(final BluetoothDeviceDialog dialog) {
            if (dialog.progressDialog != null) {
                dialog.progressDialog.dismiss();
            }
        }

        private void showAlert(final BluetoothDeviceDialog dialog, String message) {
            // The alert is shown through the host's support FragmentManager under a fixed tag,
            // independent of whether this dialog is showing.
            MessageDialogFragment.newInstance(message).show(BluetoothDeviceDialog.this.host.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }

        /**
         * Show progress
         */
        private void showProgress(final BluetoothDeviceDialog dialog) {
            // The spinner is not cancelable, so it stays up until a result or error message
            // dismisses it.
            if (dialog.progressDialog == null) {
                dialog.progressDialog = new ProgressDialog(BluetoothDeviceDialog.this.host);
            }

            dialog.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.progressDialog.setMessage(BluetoothDeviceDialog.this.host.getString(R.string.search_meter_please_wait));
            dialog.progressDialog.setCancelable(false);
            dialog.progressDialog.show();
        }

        /**
         * Clearing the field is what allows the next startScan to create a new thread.
         */
        private void clearScanThread(final BluetoothDeviceDialog dialog) {
            if (scanThread != null) {
                scanThread = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            final BluetoothDeviceDialog dialog = activityRef.get();

            if (dialog != null) {
                switch (msg.what) {
                    case SHOW_DEVICE_LIST:
                        Bundle bundle = msg.getData();

                        // Example: "Meter A/00:11:22:AA:BB:CC" becomes the name "Meter
                        // A/00:11:22:AA:BB:CC" and the address "00:11:22:aa:bb:cc". These arrays
                        // only decide whether to show the dialog; the visible rows come from the
                        // devices field.
                        ArrayList<String> pairedDevice = bundle.getStringArrayList("PAIRED_METER");

                        int size = pairedDevice.size();

                        CharSequence names[] = null;
                        CharSequence address[] = null;

                        if (size > 0) {
                            Locale locale = BluetoothDeviceDialog.this.host.getResources().getConfiguration().locale;
                            List<CharSequence> deviceNames = new ArrayList<>();
                            List<CharSequence> deviceAddress = new ArrayList<>();
                            String[] splitStr;

                            for (String pair : pairedDevice) {
                                splitStr = pair.split("/");
                                deviceNames.add(splitStr[0] + "/" + splitStr[1]);
                                String str_oneNameOfDeviceAddress = splitStr[1].toLowerCase(locale);
                                deviceAddress.add(str_oneNameOfDeviceAddress);
                            }

                            if (deviceNames.size() > 0) {
                                names = new CharSequence[deviceNames.size()];
                                deviceNames.toArray(names);
                            }

                            if (deviceAddress.size() > 0) {
                                address = new CharSequence[deviceAddress.size()];
                                deviceAddress.toArray(address);
                            }
                        }

                        dismissProgress(dialog);
                        clearScanThread(dialog);

                        // Both arrays stay null only when the received list was empty.
                        if (names == null || address == null) {
                            BluetoothDeviceDialog.this.readyToShow = false;
                            showAlert(dialog, BluetoothDeviceDialog.this.host.getString(R.string.confirm_pairing_and_selected_list));
                            break;
                        }

                        // readyToShow must be set before show() so that it displays the dialog
                        // instead of rescanning. showDeviceList runs after show() because show()
                        // is what binds listView.
                        BluetoothDeviceDialog.this.readyToShow = true;
                        dialog.show();
                        showDeviceList();
                        break;
                    case PROCESSING_END_WITH_ERROR:
                    // Both failure kinds show the same not-supported message.
                    case BLUETOOTH_NOT_SUPPORTED:
                        BluetoothDeviceDialog.this.readyToShow = false;
                        dismissProgress(dialog);
                        clearScanThread(dialog);
                        showAlert(dialog, BluetoothDeviceDialog.this.host.getString(R.string.android_device_not_support_bluetooth));
                        break;
                    case SHOW_CONFIRM_ALERT:
                        // Reached when no devices are bonded at all; the user is asked to pair and
                        // select a device.
                        BluetoothDeviceDialog.this.readyToShow = false;
                        dismissProgress(dialog);

                        showAlert(dialog, BluetoothDeviceDialog.this.host.getString(R.string.confirm_pairing_and_selected_list));

                        // scan completed
                        clearScanThread(dialog);
                        break;
                    case PROCESSING_START:
                        showProgress(dialog);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adapter displays devices list
     */
    public class DeviceListAdapter extends BaseAdapter {
        /**
         * LayoutInflater
         */
        private LayoutInflater inflater = null;

        /**
         * Display strings; row positions match the devices list in the enclosing dialog.
         */
        private List<String> items;

        /**
         * Constructor
         */
        public DeviceListAdapter(Context ctx, List<String> item) {
            items = item;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the string; callers use devices.get(position)
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Recycled rows are reused and only their text is replaced.
                convertView = inflater.inflate(R.layout.listview_dialog_content, null);
            }

            CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.ctv_item);
            tv.setText(items.get(position).toString());

            return convertView;
        }
    }

    /**
     * The message travels in the arguments Bundle so that a fragment recreated by the
     * FragmentManager can read it again in onCreate.
     */
    public static class MessageDialogFragment extends DialogFragment {
        private String message;

        public static MessageDialogFragment newInstance(String dialogMessage) {
            MessageDialogFragment frag = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("MESSAGE", dialogMessage);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            message = args.getString("MESSAGE");
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.import_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // Empty handler: the positive button only closes the alert, which
                        // AlertDialog does by default.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            return builder.create();
        }
    }
}
