/*
 * Manages a dialog of saved blood meter pairings kept as numbered name and address slots in
 * preferences. onStart loads the slots into two maps and snapshots them. A BLE scan then feeds
 * name-filtered devices into a search dialog, and choosing one, or receiving a 17-character
 * pending code, appends a slot. The list adapter shows each slot and lets the user rename or
 * delete it. On back, the maps are compared with the snapshot, and the user is asked whether to
 * save them to preferences and DemoDataManager before leaving. The meter held by the activity's
 * monitor service is disconnected on start and reconnected on stop.
 */
package app.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bluetooth.ScannerFacade;
import app.demo.DemoDataManager;
import ble.BleConnectionListener;
import app.medical.NavTarget;
import ble.BleScanCallback;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import app.util.UiUtils;
import bluetooth.BluetoothUtil;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeterSearchFragment
        extends BaseFragment
        implements BleConnectionListener {

    /**
     * Static flag set to true in onResume and false in onStop, so other code can tell whether this
     * screen is visible.
     */
    public static boolean inForeground = false;

    private ResultListener listener;
    /**
     * Set by newInstance; when true, onStart calls startSearchIfNeeded.
     */
    private boolean autoStart;
    /**
     * Code handed in by newInstance and consumed once in onStart: 17 characters are added as an
     * address, "keycode_back" is ignored, and anything else shows a barcode error. It is then
     * cleared to "".
     */
    private String pendingCode;
    /**
     * Scanned devices not already paired. It is recreated in loadPairedMeters, cleared at each new
     * search and handed whole to the search dialog.
     */
    private List<BluetoothDevice> foundDevices;// 記錄掃描到的裝置
    /**
     * Keys are "BLE_PAIRED_METER_NAME_i"; the same index i in pairedAddresses
     * ("BLE_PAIRED_METER_ADDR_i") holds that meter's address, and an empty slot holds "".
     */
    private Map<String, String> pairedNames;// 記錄已配對device名稱
    private Map<String, String> pairedAddresses;// 記錄已配對device地址
    /**
     * Copies taken by snapshotPairedMeters; hasUnsavedChanges compares the live maps against
     * these.
     */
    private Map<String, String> savedNames;
    private Map<String, String> savedAddresses;
    /**
     * True from the moment the save dialog opens until one of its cancel, no or yes buttons is
     * handled.
     */
    public boolean confirmShowing;// 彈窗顯示狀態
    /**
     * Highest non-empty name index plus one, so gaps are counted; it is also the index where the
     * next added meter goes and the row count shown by the adapter.
     */
    private int pairedCount;// 已配對device數量

    // ================= 2. 成员变量 =================
    private com.cyrobex.tdlink.hm.view.DeviceSearchDialog searchDialog; // 搜索设备彈窗
    private Dialog confirmDialog; // 是否保存的彈窗
    private ProgressBar pbSearch; // 搜索設備的ProgressBar控件
    private Button btnSearch;
    private TextView tvTitle;
    private ImageButton btnBack;
    private ImageButton btnHelp;// 幫助按鈕
    private ListView listView = null; // 配对列表
    private Button btnScan; // 掃碼按鈕
    private RelativeLayout rootLayout;  // 外层容器
    private LinearLayout listContainer; // 列表容器
    private DbHelper dbHelper;// 設備配對資料

    private final BluetoothAdapter bluetoothAdapter;
    private ScannerFacade scanner;
    /**
     * Runs on the main thread; it holds at most the one pending auto-stop posted by the search
     * button.
     */
    private final Handler searchTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily on the first refreshAdapter call and reused afterwards.
     */
    private PairedMeterAdapter adapter; // 时nullable

    protected DemoDataManager meterStore; // 配對資料
    private SQLiteDatabase database;// 設備配對資料

    public String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    List<String> missingPermissions = new ArrayList<String>();
    // ================= 3. 方法 =================

    public MeterSearchFragment() {
        // Field initializers run before the constructor body, so scanCallback is already assigned
        // when it is handed to the facade here.
        bluetoothAdapter = BluetoothUtil.getAdapter();
        // 正式建立 Facade 的時機
        scanner = new ScannerFacade(bluetoothAdapter, scanCallback);
        scanner.initialize();
    }

    // 保存配对设备的方法
    private void savePairedMeters() {
        // One pass per key count of pairedNames, which is ten after loadPairedMeters. Each slot is
        // written both to preferences and to the map given to meterStore, and pairedCount is
        // recomputed from the last non-empty name. For example, names in slots 0 and 2 give
        // pairedCount 3.
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairedNames.size(); i++) {
            String devName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String devMac = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);

            String Name = pairedNames.get(devName);
            String Address = pairedAddresses.get(devMac);
            if (!TextUtils.isEmpty(Name)) {
                pairedCount = (i + 1);
            }

            PreferencesUtils.savePreference(getActivity(), devName, Name);
            PreferencesUtils.savePreference(getActivity(), devMac, Address);

            map.put(devName, Name);
            map.put(devMac, Address);
        }

        // 将数据持久化更新
        meterStore.saveSettings(map);
        // 保存快照用于数据比对
        snapshotPairedMeters();
    }

    // 配對資料變數
    private void initStorage() {
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();

        // The stored value is turned into a string and parsed, so a missing preference falls back
        // to false.
        boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());

        meterStore = new DemoDataManager(database, demoMode);
    }

    // 綁定資料
    private void bindListeners() {
        // The listener removes itself after the first layout in which listContainer has a real
        // height.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        btnBack.setOnClickListener(backClickListener);

        tvTitle.setOnClickListener(backClickListener);
        btnHelp.setOnClickListener(helpClickListener);

        btnSearch.setOnClickListener(searchClickListener);
        btnScan.setOnClickListener(scanClickListener);
    }

    // listView高度動態設定
    ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // ✅ 只有真正 layout 完成後才會進來
                    if (listContainer != null && listContainer.getHeight() > 0) {
                        rootLayout.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(layoutListener);
                        updateListLayout(); // 安全可用
                    }
                }
            };
    private BleScanCallback scanCallback = new BleScanCallback() {

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi) {
            // ❌ Fora TNG / invalid device
            if (device == null || TextUtils.isEmpty(device.getName())) {
                return;
            }
            String name = device.getName();
            // The name is lowercased with Locale.US so the substring tests do not depend on the
            // device locale's case rules. The device is accepted if it contains any of a fixed set
            // of fragments.
            boolean isSupported =
                    device.getName().toLowerCase(Locale.US).contains("diamond")
                            || device.getName().toLowerCase(Locale.US).contains("fora")

                            || device.getName().toLowerCase(Locale.US).contains("test-")
                            || device.getName().toLowerCase(Locale.US).contains("tng")
                            || device.getName().toLowerCase(Locale.US).contains("knv v125")

                            || device.getName().toLowerCase(Locale.US).contains("diamond balance")
                    ;

            if (!isSupported) {
                // Fallback fragment, tried only when none of the fragments above matched.
                isSupported = device.getName().toLowerCase(Locale.US).contains("3111");
            }

            if (!isSupported) {
                return;
            }

            // A device whose address is already stored in a slot, or which is already listed, is
            // not shown twice.
            if (pairedAddresses.containsValue(device.getAddress()) ||
                    foundDevices.contains(device)) {
                return;
            }

            foundDevices.add(device);
            updateDeviceDialog();
        }

        @Override
        public void onDeviceLost(BluetoothDevice device) {
            // Only named devices currently in the list are removed, and the dialog is then
            // refreshed with the shorter list.
            if (!TextUtils.isEmpty(device.getName())
                    && foundDevices.contains(device)) {

                foundDevices.remove(device);
                updateDeviceDialog();
            }
        }
    };
    /**
     * Builds the save-and-leave dialog through UiUtils and keeps it in confirmDialog so onStop can
     * dismiss it.
     */
    private void showConfirmDialog(final NavTarget target, final Object arg) {

        // 使用统一的 UiUtils 方法来显示对话框
        // 参数说明：context, 点击监听器
        confirmDialog = UiUtils.showSaveAndLeaveDialog(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed before acting, so handleResult can close the fragment without the
                // dialog still on screen.
                confirmDialog.dismiss();

                switch (v.getId()) {
                    case R.id.btn_cancel:
                        // 取消：留在当前页面，不跳转
                        break;

                    case R.id.btn_no:
                        // 不保存：直接离开
                        snapshotPairedMeters();
                        handleResult(target, R.string.no, arg);
                        break;

                    case R.id.btn_yes:
                        // 保存并离开
                        savePairedMeters();
                        snapshotPairedMeters();
                        handleResult(target, R.string.yes, arg);
                        break;

                    default:
                        // Unknown view ids return here, leaving confirmShowing unchanged.
                        return;
                }
                confirmShowing = false;
            }
        });

        confirmShowing = true;
    }

    private boolean isBluetoothEnabled() {
        // Uses the system default adapter, not the field; a device without Bluetooth gives null,
        // which counts as disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    // 當UI顯示出現時更新畫面
    private void updateDeviceDialog() {

        // Posted to the UI thread so it can be called from whichever thread delivers scan results.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The dialog is built once per search session; onDeviceSelected clears it so the
                // next found device creates a new one.
                if (searchDialog == null) {
                    searchDialog =
                            new com.cyrobex.tdlink.hm.view.DeviceSearchDialog(
                                    getActivity()
                            );

                    searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    searchDialog.setCancelable(false);
                    searchDialog.setDeviceSelectListener(MeterSearchFragment.this);

                    // 計算彈窗顯示的size
                    Window window = searchDialog.getWindow();
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int width = displayMetrics.widthPixels;
                    double w = 0.95;
                    // Dialog width is 95% of the screen width, e.g. 1080 px gives (int)(1026.0) =
                    // 1026 px.
                    int sw = (int) (width * w);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = sw;
                    params.gravity = Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL;
                    window.setAttributes(params);

                    searchDialog.show();
                }

                // Every call pushes the whole current list, not just the newest device.
                searchDialog.setDevices(foundDevices);
            }
        });
    }


    // 已配对超过5筆时高度为5.5行(每行45)，可滑动;无已配对时为一行高度;其余依内容自适应
    // 動態設定listView高度
    private void updateListLayout() {
        int rows;
        LinearLayout.LayoutParams params;
        // With more than five meters, the box is 5.5 rows tall so the half-visible row hints at
        // scrolling. If UiUtils.toPixels returns 90 for 45, the height is (int)(5.5 * 90) = 495.
        if (pairedCount > 5) {
            rows = (int) UiUtils.toPixels(getActivity(), 45, 1);
            rows = (int) (5.5 * rows);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, rows);
        } else if (pairedCount == 0) {
            // With no meters, the box is one row tall so the empty list area still shows.
            rows = (int) UiUtils.toPixels(getActivity(), 45, 1);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, rows);
        } else {
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        listContainer.setLayoutParams(params);
    }

    private void renamePairedMeter(int index, String newName) {
        String name = "BLE_PAIRED_METER_NAME_" + String.valueOf(index);

        // Only the in-memory map changes; the new name reaches preferences only when the user
        // saves on leaving.
        pairedNames.put(name, newName);
        refreshAdapter();
    }

    /**
     * Creates the adapter on first use and otherwise pushes the latest maps and count into it.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new PairedMeterAdapter(getActivity(), pairedNames,
                    pairedAddresses, pairedCount);
            listView.setAdapter(adapter);
        } else {
            adapter.update(pairedNames, pairedAddresses, pairedCount);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Per-row view cache stored in the row's tag so recycled rows skip findViewById.
     */
    private class PairedMeterHolder {
        Button deleteButton;
        AEditText nameEdit;
    }

    /**
     * Keeps its own copies of the two maps. Position i reads slot key i, and getCount is the
     * fragment's pairedCount, so only the first pairedCount slots appear.
     */
    private class PairedMeterAdapter extends BaseAdapter {
        private Map<String, String> names = new HashMap<String, String>();
        private Map<String, String> addresses = new HashMap<String, String>();
        private int count;
        private LayoutInflater inflater = null;

        public PairedMeterAdapter(Context context, Map<String, String> pairedNames,
                                  Map<String, String> pairedAddresses, int pairedCount) {
            names.putAll(pairedNames);
            addresses.putAll(pairedAddresses);
            this.count = pairedCount;

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void update(Map<String, String> pairedNames,
                           Map<String, String> pairedAddresses, int pairedCount) {
            // putAll overwrites matching keys in the copies with the fragment's current values.
            names.putAll(pairedNames);
            addresses.putAll(pairedAddresses);
            this.count = pairedCount;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final PairedMeterHolder holder;

            if (convertView == null) {
                v = inflater.inflate(R.layout.listview_content_delete, null);
                holder = new PairedMeterHolder();
                holder.nameEdit = (AEditText) v.findViewById(R.id.tv_title);
                holder.deleteButton = (Button) v.findViewById(R.id.btn_del);
                v.setTag(holder);
            } else {
                holder = (PairedMeterHolder) v.getTag();
            }

            String name = "BLE_PAIRED_METER_NAME_" + String.valueOf(position);
            final String nameValue = names.get(name);

            holder.nameEdit.setText(nameValue);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // delete paired meter
                    removePairedMeter(position);
                }
            });

            // When the keyboard is closed with back, the field loses focusability and the keyboard
            // is toggled. Empty text restores the name shown at bind time, and changed text
            // renames that slot.
            holder.nameEdit.setOnEditTextImeBackListener(new AEditText.ImeBackListener() {
                @Override
                public void onImeBack(AEditText ctrl, String text) {
                    ctrl.setFocusable(false);
                    ctrl.setFocusableInTouchMode(false);
                    UiUtils.toggleEditTextKeyboard(getActivity(), ctrl, 4);

                    final String nameText = ctrl.getText().toString();

                    // update saved names
                    if (TextUtils.isEmpty(nameText)) {
                        ctrl.setText(nameValue);
                    } else if (!nameText.equals(nameValue)) {
                        // renamePairedMeter
                        renamePairedMeter(position, nameText);
                    }
                }
            });

            holder.nameEdit.setOnClickListener(focusListener);
            return v;
        }

        /**
         * The first tap makes the field focusable and opens the keyboard; taps while it is already
         * focused do nothing.
         */
        View.OnClickListener focusListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isFocused()) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                    UiUtils.toggleEditTextKeyboard(getActivity(), (EditText) v, 0);
                }
            }
        };
    }


    /**
     * Used for pending codes: the address is stored as both the name and the address of slot
     * pairedCount. It returns false for an empty or already stored address. For example, with
     * pairedCount 2 it fills slot 2 and pairedCount becomes 3.
     */
    private boolean addPairedAddress(String address) {
        // skip empty or already paired address
        if (!TextUtils.isEmpty(address)) {
            String pairedMeterName = "BLE_PAIRED_METER_NAME_" + String.valueOf(pairedCount);
            String pairedMeterAddr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(pairedCount);

            if (!pairedAddresses.containsValue(address)) {
                pairedNames.put(pairedMeterName, address);
                pairedAddresses.put(pairedMeterAddr, address);
                pairedCount++;
                refreshAdapter();
                updateListLayout();
                return true;
            }
        }

        return false;
    }

    // 新增裝置到配對列表
    private void addPairedDevice(BluetoothDevice result) {
        if (result != null) {
            String name = "BLE_PAIRED_METER_NAME_" + String.valueOf(pairedCount);
            String addr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(pairedCount);

            String devName = result.getName();
            String devAddr = result.getAddress();

            pairedNames.put(name, devName);
            pairedAddresses.put(addr, devAddr);
            pairedCount++;

            refreshAdapter();
            updateListLayout();
        }
    }

    /**
     * Only Back closes the fragment, but the listener is notified for every target.
     */
    private void handleResult(final NavTarget target, final int result, final Object areg) {
        switch (target) {
            case Back:
                dismiss();
                break;
            default:
                break;
        }
        if (listener != null) {
            listener.onResult();
        }
    }

    // 配對列表內容快照
    private void snapshotPairedMeters() {
        if (pairedNames != null) {
            savedNames = new HashMap<String, String>();
            for (String key : pairedNames.keySet()) {
                savedNames.put(key, pairedNames.get(key));
            }
        } else {
            savedNames = null;
        }
        if (pairedAddresses != null) {
            savedAddresses = new HashMap<String, String>();
            for (String key : pairedAddresses.keySet()) {
                savedAddresses.put(key, pairedAddresses.get(key));
            }
        } else {
            savedAddresses = null;
        }
    }

    // 定義控件
    private void bindViews(View view) {
        btnBack = (ImageButton) view
                .findViewById(R.id.btn_back);
        tvTitle = (TextView) view
                .findViewById(R.id.tv_title);
        btnHelp = (ImageButton) view
                .findViewById(R.id.btn_help);
        pbSearch = (ProgressBar) view
                .findViewById(R.id.pb_search);
        btnSearch = (Button) view
                .findViewById(R.id.btn_search);


        btnScan = (Button) view
                .findViewById(R.id.btn_scan);

        listView = (ListView) view
                .findViewById(R.id.lv_content);

        rootLayout =
                (RelativeLayout) view.findViewById(R.id.root);

        listContainer =
                (LinearLayout) view.findViewById(R.id.lv_background);

    }

    // 返回鍵，兩種用法
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!btnSearch.getTag().toString().equals("0"))
            {
                stopSearch();
            } else {
                handleBack(NavTarget.Back, null);
            }
        }
    };

    // 幫助按鈕
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettingFragment.showHelp((MainActivity) getActivity(), MeterSearchFragment.this, true);
        }
    };

    public interface ResultListener {
        void onResult();
    }

    /**
     * Same as the three-argument form with no result listener.
     */
    public static MeterSearchFragment newInstance(boolean autoStart, String code) {
        return newInstance(autoStart, code, null);
    }

    // 获取已配对的仪器数量
    public static int countPairedMeters(Context context) {
        int pairedBgCount = 0;

        for (int i = 0; i < 10; i++) {
            String devName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String existsName = PreferencesUtils
                    .getPreference(context, devName, "")
                    .toString();

            if (!TextUtils.isEmpty(existsName)) {
                pairedBgCount++;
            }
        }
        return pairedBgCount;
    }

    // 获取系统已绑定的仪器数量(如果蓝牙关闭或位置权限被拒，返回-1)
    // 这里不检查DB记录，而是查找系统已绑定设备中是否有相关型号
    public static int countNearbyMeters() {
        //Checking location permission
        if (MainActivity.locationPermissionDenied) return -1;

        //Checking BT enabled
        BluetoothAdapter bta = BluetoothUtil.getAdapter();
        // Returns -1 when location permission was denied or the adapter exists but is off. A null
        // adapter does not return early and goes on to the bonded list.
        if (bta != null && !bta.isEnabled()) return -1;

        //Bonded devices
        List<BluetoothDevice> devs = BluetoothUtil.getBondedDevices();

        // Counts system-bonded devices whose lowercased name passes
        // BluetoothUtil.isSupportedDevice or contains one of three extra fragments.
        int count = 0;
        if (devs != null) {
            for (int i = 0; i < devs.size(); i++) {
                // Bonded devices without a name are skipped before lowercasing.
                if(devs.get(i).getName() == null) continue;;
                String name = devs.get(i).getName().toLowerCase();
                if (BluetoothUtil.isSupportedDevice(name) || name.contains("test-") || name.contains("tng") || name.contains("knv v125")) {
                    count++;
                }
            }
        }

        return count;
    }


    /**
     * Resets all three collections, then fills all ten slot pairs so every key exists with a
     * non-null value. Stored keys keep their values and missing keys get "". pairedCount ends as
     * the last non-empty name index plus one.
     */
    private void loadPairedMeters() {
        pairedCount = 0;
        int MAX_PAIRED_COUNT = 10;

        foundDevices = new ArrayList<BluetoothDevice>();
        pairedNames = new HashMap<String, String>();
        pairedAddresses = new HashMap<String, String>();


        for (int i = 0; i < MAX_PAIRED_COUNT; i++) {
            String devName = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String devMac = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);

            String name = PreferencesUtils
                    .getPreference(getActivity(), devName, "")
                    .toString();
            String address = PreferencesUtils
                    .getPreference(getActivity(), devMac, "")
                    .toString();

            if (PreferencesUtils.hasPreference(getActivity(), devName)) {
                pairedNames.put(devName, name);
                pairedAddresses.put(devMac, address);

                if (!TextUtils.isEmpty(name)) {
                    pairedCount = (i + 1);
                }
            } else {
                pairedNames.put(devName, "");
                pairedAddresses.put(devMac, "");
            }
        }

        refreshAdapter();
    }

    /**
     * Fields are set on the new instance directly and are read later in onStart.
     */
    public static MeterSearchFragment newInstance(boolean autoStart, String code, ResultListener listener) {
        MeterSearchFragment fragment = new MeterSearchFragment();
        fragment.autoStart = autoStart;
        fragment.pendingCode = code;
        fragment.listener = listener;
        return fragment;
    }

    // 搜索設備按鈕
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity parent = (MainActivity) getActivity();
            if (parent == null) return;

            // Refreshes MainActivity.locationState before it is tested. Only state 1 proceeds;
            // state 2 and any other value do nothing.
            parent.checkBluetoothAndLocation();

            // 位置状态检查
            if (MainActivity.locationState == 2) {
                // 状态为2时不处理
            }else if( MainActivity.locationState == 1){

                    // 蓝牙未开启时提示
                    if (isBluetoothEnabled()) {
                        // Tag "0" means idle, so a tap starts a search; otherwise the same button
                        // stops it.
                        if (btnSearch.getTag().toString().equals("0")) {
                            // Returns before changing any UI when scan permission is missing, so
                            // the button stays idle until the user grants it and taps again.
                            if(!parent.checkBluetoothPermissions()){
                                parent.requestBluetoothScanPermission();
                                return;
                            }
                            btnSearch.setTag("1");
                            btnSearch.setText(R.string.setting_meter_stop);
                            pbSearch.setVisibility(View.VISIBLE);

                            if (foundDevices.size() > 0) {
                                foundDevices.clear();
                            }
                            // 搜索 10 秒后自动停止
                            searchTimeoutHandler.removeCallbacksAndMessages(null);
                            searchTimeoutHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchDialog == null || !searchDialog.isShowing()) {
                                        stopSearch();
                                    }
                                }
                            }, 10000 /* 10 seconds delay */);
                            if (scanner != null) {
                                scanner.scan(true);
                            }
                        } else {
                            stopSearch();
                        }
                    } else {
                        Toast.makeText(getContext(), "Bluetooth is turning off", Toast.LENGTH_SHORT).show();
                    }
            }
        }
    };
    public void startSearchIfNeeded() {
        MainActivity parent = (MainActivity) getActivity();
        if (parent == null) return;

        // 1. 权限状态检查
        if (parent.permissionState != 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API level M, permissions are granted at install, so permissionState is forced
            // to 2.
            parent.permissionState = 2;
        }

        boolean shouldSearch = false;

        // 2. 第一层判定：基于导航流或欢迎页标志
        if (SettingFragment.helpState == 2) {
            SettingFragment.helpState = 3;
            shouldSearch = true;
        } else if (SettingFragment.helpState == 3) {
            shouldSearch = true;
        }

        // 3. 第二层判定：首次启动条件保底
        // 如果导航流判定不满足，检查是否满足“初次启动且尚无已配对仪器”的条件
        if (!shouldSearch && parent.startupDone && SettingFragment.helpState == 0 && countPairedMeters(parent) == 0) {
            shouldSearch = true;
        }

        // 4. 执行搜索逻辑
        if (shouldSearch) {
            // 如果页面已有保存的配对设备，说明用户已配对，不自动弹出搜索。
            // 排除 pairedCount > 0 的情况,确保在全新安装（无配对）时能够执行搜索
            if (pairedCount == 0) {
                btnSearch.performClick();
            }
        }
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device){
        // Clearing the reference lets updateDeviceDialog build a new dialog for the next found
        // device.
        searchDialog = null;
        addPairedDevice(device);
        if(btnSearch.getTag().toString().equals("1")){
            stopSearch();
        }
    }
    
    // 掃碼按鈕
    private View.OnClickListener scanClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any running search is stopped before leaving for the QR scanner.
            if (!btnSearch.getTag().toString().equals("0")) {
                stopSearch();
            }
            MainActivity parent = (MainActivity) getActivity();

            // Checks for location permission

            if (parent.permissionState == 1) { //If PS==1 (location disapproved)
                //Location permission not granted (Denied), asked
                parent.requestLocationAndStoragePermissions();

                return;

            }

            try {
                // Launched with request code 0; if no activity handles this action, nothing
                // happens.
                Intent i = new Intent(
                        "com.google.zxing.client.android.SCAN.iFORA_HM");
                i.putExtra("SCAN_MODE", "QR_CODE_MODE");
                i.putExtra("MAX_ZOOM", true);
                startActivityForResult(i, 0);
            } catch (ActivityNotFoundException e) {
            }
        }
    };


    // 停止搜索
    private void stopSearch() {
        // The progress bar's visibility is what marks a running search, so the method does nothing
        // when detached or already idle and repeated calls have no effect.
        if (getActivity() == null
                || pbSearch.getVisibility() != View.VISIBLE) {
            return;
        }

        if (scanner != null) {
            scanner.scan(false);
        }

        btnSearch.setTag("0");
        btnSearch.setText(R.string.setting_meter_search);
        pbSearch.setVisibility(View.INVISIBLE);
    }


    // 刪除配對記錄
    private void removePairedMeter(int which) {
        // 1. 删除当前项：更新 Map 和 Count
        String key = "BLE_PAIRED_METER_NAME_" + which;
        // Example: with meters in slots 0, 1 and 2 and which = 1, slot 2 moves to 1, slots 3–9
        // move down one, slot 9 becomes "", and pairedCount goes from 3 to 2.
        pairedNames.remove(key);
        pairedAddresses.remove("BLE_PAIRED_METER_ADDR_" + which);
        pairedCount--;

        // 2. 关键逻辑：迭代后续元素，向前移位填补空缺
        for (int i = which + 1; i < 10; i++) {
            String nameKey = "BLE_PAIRED_METER_NAME_" + i;
            String addrKey = "BLE_PAIRED_METER_ADDR_" + i;
            String prevNameKey = "BLE_PAIRED_METER_NAME_" + (i - 1);
            String prevAddrKey = "BLE_PAIRED_METER_ADDR_" + (i - 1);

            // 将位 i 的数据往前移到位 i-1
            String name = pairedNames.get(nameKey);
            String addr = pairedAddresses.get(addrKey);

            pairedNames.put(prevNameKey, name);
            pairedAddresses.put(prevAddrKey, addr);
        }

        // 3. 彻底清除最后一位 (因为每项记录都往前挪了一格)
        pairedNames.put("BLE_PAIRED_METER_NAME_9", "");
        pairedAddresses.put("BLE_PAIRED_METER_ADDR_9", "");

        // Changes stay in memory until saved; the list and its height are refreshed for the new
        // count.
        refreshAdapter();
        updateListLayout();
    }

    // 載入配對清單並暫停背景監測
    @Override
    public void onStart() {
        super.onStart();

        // Loading and then snapshotting makes the stored state the baseline for hasUnsavedChanges.
        loadPairedMeters();

        snapshotPairedMeters();

        // The monitor service's meter is disconnected and listening is paused so this screen can
        // scan; onStop resumes it.
        if (((MainActivity) getActivity()).monitorService != null && ((MainActivity) getActivity()).monitorService.getMeter() != null) {
            ((MainActivity) getActivity()).monitorService.getMeter().leDisconnect();
            ((MainActivity) getActivity()).monitorService.getMeter().disconnect();
            ((MainActivity) getActivity()).monitorService.pauseListenMode();
        }


        if (autoStart) {
            startSearchIfNeeded();
        }

        //Check and ask location permission
        MainActivity parent = (MainActivity) getActivity();
        if (parent.permissionState == 1) { //If PS==1 (location disapproved)
            //Location permission not granted (Denied), asked
            parent.requestLocationAndStoragePermissions();

        }

        if(!TextUtils.isEmpty(pendingCode)){
            // A 17-character code is added directly as a paired address.
            if(pendingCode.length() == 17 ){
                addPairedAddress(pendingCode);
            }else if(!pendingCode.equals("keycode_back")){
                UiUtils.showConfirmDialog(getActivity(), R.string.setting_home_meter,R.string.setting_barcode_error, true, null);
            }
            // Cleared so a later onStart does not process the same code again.
            pendingCode = "";
        }

        //Hide scan button
        Locale locale = getActivity().getApplicationContext().getResources().getConfiguration().locale;
        // The scan button is hidden in every locale.
        btnScan.setVisibility(View.INVISIBLE);

    }

    // 停止搜索並恢復背景監測
    @Override
    public void onStop() {
        super.onStop();

        // Cleared first, before the early returns below.
        inForeground = false;

        if (confirmDialog != null)
            confirmDialog.dismiss();

        // A search left running is stopped so scanning does not continue off screen.
        if (btnSearch.getTag().toString().equals("1")) {
            stopSearch();
        }
        // Background monitoring restarts only when Bluetooth exists and is on, location is
        // allowed, and the meter is not already connected.
        if (BluetoothUtil.getAdapter()==null) return;
        if (!BluetoothUtil.getAdapter().isEnabled()) return;
        if (MainActivity.locationPermissionDenied) return;

        if(((MainActivity) getActivity()).monitorService != null && ((MainActivity) getActivity()).monitorService.getMeter() != null && !((MainActivity) getActivity()).monitorService.getMeter().connected){
            ((MainActivity) getActivity()).monitorService.setupBluetoothConnection();
            ((MainActivity) getActivity()).monitorService.startMonitoring();
        }
    }

    /**
     * 生命週期方法 onCreateView
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater
                .inflate(R.layout.setting_meter, container, false);

        // Storage first, then views, then listeners, which need the views.
        initStorage();
        bindViews(view);

        bindListeners();

        // With the dialog not cancelable, the back key is handled only by the key listener below.
        setCancelable(false);

        pbSearch.setIndeterminate(false);
        pbSearch.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        pbSearch.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        pbSearch.setMinimumHeight(20);

        // 實體返回鍵
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Down events return false; the other back event runs backClickListener once
                    // per press and is consumed.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        backClickListener.onClick(btnBack);
                        return true;
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here and cleared in onStop, so it is true only while the fragment is resumed.
        inForeground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Location provider changes update MainActivity.locationState: 0 when both GPS and network are
     * off, which also prompts for location settings, and 1 otherwise. Bluetooth state changes
     * update MainActivity.bluetoothState.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // location status
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (!gpsEnabled && !networkEnabled) {
                    MainActivity.locationState = 0;  // location is off

                    requestLocationSettings();

                } else {
                    MainActivity.locationState = 1;
                }

            }


            String action = intent.getAction();
            Log.d("BroadcastActions", "Action " + action + "received");
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    BluetoothDevice bluetoothDeviceConnected = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("BroadcastActions", "Connected to " + bluetoothDeviceConnected.getName());
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    BluetoothDevice bluetoothDeviceDisconnected = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Log.d("BroadcastActions", "Bluetooth is off");
                    } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        Log.d("BroadcastActions", "Bluetooth is turning off");
                        // bluetoothState is set to 0 on turning off and 1 on turning on; the fully
                        // off state is only logged.
                        MainActivity.bluetoothState = 0;
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        Log.d("BroadcastActions", "Bluetooth is on");
                        MainActivity.bluetoothState = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 定位资讯服务
     */
    public void requestLocationSettings() {
        // The settings check uses a priority of 100, a 30 s interval and a 5 s fastest interval;
        // setAlwaysShow asks the Play services location API to always offer the settings prompt.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(100);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true); // always show dialog.

        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(getContext()).checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // location service is on
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // For status code 6 the exception is cast and its resolution is started
                        // with request code 2; any other status, and failures while sending the
                        // prompt, are ignored.
                        case 6:
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // call show dialog
                                resolvable.startResolutionForResult(getActivity(), 2);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    // 配對列表內容與快照是否不同
    public boolean hasUnsavedChanges() {
        // Returns true at the first key whose live value differs from the snapshot, checking only
        // keys present in the live maps. For example, renaming slot 0 makes the first key
        // comparison return true.
        Map<String, String> names = pairedNames;
        if (names != null) {
            for (String key : names.keySet()) {
                if (!pairedNames.get(key).equals(savedNames.get(key))) {
                    return true;
                }
            }
        } else if (savedNames != null) {
            return true;
        }
        Map<String, String> addresses = pairedAddresses;
        if (addresses != null) {
            for (String key : addresses.keySet()) {
                if (!pairedAddresses.get(key).equals(savedAddresses.get(key))) {
                    return true;
                }
            }
        } else if (savedAddresses != null) {
            return true;
        }
        return false;
    }

    // 有未保存的變更時先詢問是否保存
    public void handleBack(NavTarget target, Object arg) {
        // The save prompt appears only when something differs from the snapshot; otherwise it
        // leaves directly as if "no" were chosen.
        if (hasUnsavedChanges()) {
            showConfirmDialog(target, arg);
        } else {
            handleResult(target, R.string.no, arg);
        }
    }

}
