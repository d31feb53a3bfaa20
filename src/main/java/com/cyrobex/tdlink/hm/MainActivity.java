package com.cyrobex.tdlink.hm;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TabHost;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import app.content.update.ContentUpdater;
import app.content.update.DemoManager;
import app.demo.DemoDataManager;
import app.util.DbHelper;
import java.util.Calendar;

import app.listener.DiaryHost;
import app.medical.NavTarget;
import app.ui.AboutFragment;
import app.ui.BgAnalysisHostFragment;
import app.ui.BolusSettingFragment;
import app.ui.DailyRoutineFragment;
import app.ui.DisplaySettingFragment;
import app.ui.ExportFragment;
import app.ui.HealthTargetFragment;
import app.ui.KetoneIndexFragment;
import app.ui.MeterSearchFragment;
import app.ui.SettingFragment;
import app.ui.DiaryPagerFragment;
import app.ui.EulaDialogFragment;
import app.ui.FaqHostFragment;
import app.ui.Hba1cPagerFragment;
import app.ui.LoginFragment;
import app.ui.MainSetupFragment;
import app.ui.RecordListFragment;
import app.ui.SettingContainerFragment;
import app.ui.StringCallback;
import app.util.PreferencesUtils;
import app.util.ServiceUtils;

public class MainActivity extends FragmentActivity implements EulaDialogFragment.EulaListener, DiaryHost, StringCallback {

	/** Whether the activity is in the foreground; the services set up Bluetooth and monitoring only then. */
	public static boolean appVisible;
	public static boolean locationPermissionDenied;
	/** 0 = location off, 1 = on, 2 = permission asked, nothing to do yet. */
	public static int locationState;
	public static int bluetoothState;
	public static boolean btEnablePending;

	private static final int REQUEST_PERMISSIONS = 1;
	private static final int REQUEST_BLUETOOTH_PERMISSIONS = 3;
	private static final int REQUEST_ENABLE_BLUETOOTH = 4;
	private static final String EULA_TAG = "EulaDialogFragment";

	/** 0 = not checked, 1 = missing, 2 = granted. */
	public int permissionState;
	public boolean startupDone;

	/** The meter monitor, bound while the activity exists (the meter and about screens use it). */
	public MonitorMeterConnectionService monitorService;

	private final ServiceConnection monitorConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			monitorService = ((MonitorMeterConnectionService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			monitorService = null;
		}
	};

	private FragmentTabHost tabHost;
	private String shownTab;
	private DemoManager demoManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		addTab("TAB_DATA", R.string.tab_data, RecordListFragment.class);
		addTab("TAB_ANALYSIS", R.string.tab_analysis, BgAnalysisHostFragment.class);
		addTab("TAB_FAQ", R.string.tab_faq, FaqHostFragment.class);
		addTab("TAB_DIARY", R.string.tab_diary, DiaryPagerFragment.class);
		addTab("TAB_SETTING", R.string.tab_setting, SettingContainerFragment.class);
		addTab(Hba1cPagerFragment.TAG, R.string.tab_hba1c, Hba1cPagerFragment.class);
		shownTab = tabHost.getCurrentTabTag();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				guardSettingsTab(tabId);
			}
		});
		if (savedInstanceState == null) {
			// the first-run checks (EULA, permissions, meter set-up) run each time the app comes to the front
			getSupportFragmentManager().beginTransaction().add(new MainSetupFragment(), "MainSetupFragment").commit();
		}
		loadBolusFunction();

		getTabPagerState().writeSettingsToPreferences(this);
		demoManager = new DemoManager(this);
		if (!isDemoMode()) {
			// out of demo mode the demo records go (setUp(.., true) deletes the rows with isdemo = 1)
			getTabPagerState().setUp(this, true);
		}
		new ContentUpdater(this).updateAnimation();
		bindService(new Intent(this, MonitorMeterConnectionService.class), monitorConnection, BIND_AUTO_CREATE);
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
				// the account prompt closes only once passed (logged in or Later): the meter help comes next
				if (f instanceof LoginFragment && !isDestroyed()) {
					startupDone = true;
					MainSetupFragment.showMeterHelp(MainActivity.this);
				}
			}
		}, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(monitorConnection);
	}

	/** Back from the import: the records tab shows the new records. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false)) {
			setCurrentTab("TAB_DATA");
			refreshDataFragment();
		}
	}

	/** The meter picked in the import list (BluetoothDeviceDialog): import its readings. */
	@Override
	public void onResult(String mac) {
		Intent intent = new Intent(this, ImportActivity.class);
		intent.putExtra("METER_MAC_ADDRESS", mac);
		intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
		intent.putExtra("BLE_MODE", false);
		intent.putExtra("BLUETOOTH_STACK_FAIL", false);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		appVisible = true;
		ServiceUtils.startServiceIfStopped(this, MonitorMeterConnectionService.class);
		if (btEnablePending) {
			btEnablePending = false;
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
		}
		if (isDemoMode()) {
			demoManager.startUpdate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		appVisible = false;
		demoManager.stopUpdate();
	}

	private boolean isDemoMode() {
		return Boolean.valueOf(PreferencesUtils.getPreference(this, "DEMO_MODE", false).toString());
	}

	private void addTab(String tag, int label, Class<?> fragment) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)), fragment, null);
	}

	/** The HbA1c screens go with the bolus function (the "bolus_hba1c_function" switch in About). */
	public void loadBolusFunction() {
		// a recreated activity's fragments come back before the tabs are set up; onCreate calls this once they are
		if (tabHost == null) {
			return;
		}
		boolean bolusFunction = Boolean.parseBoolean(PreferencesUtils.getPreference(this, "BOLUS_FUNCTION", true).toString());
		View hba1cTab = tabHost.getTabWidget().getChildTabViewAt(tabHost.getTabWidget().getTabCount() - 1);
		hba1cTab.setVisibility(bolusFunction ? View.VISIBLE : View.GONE);
		if (!bolusFunction && Hba1cPagerFragment.TAG.equals(tabHost.getCurrentTabTag())) {
			tabHost.setCurrentTab(0);
		}
	}

	/**
	 * Leaving the settings tab while a settings screen is open: the change is undone and the screen's leave hook asks
	 * Save / Don't save, then switches to the requested tab itself (while its flag is set, the change goes through).
	 */
	private void guardSettingsTab(String tabId) {
		String left = shownTab;
		shownTab = tabId;
		Fragment settings = getSupportFragmentManager().findFragmentByTag("TAB_SETTING");
		if (!"TAB_SETTING".equals(left) || "TAB_SETTING".equals(tabId) || settings == null) {
			return;
		}
		Fragment screen = settings.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
		if (screen instanceof SettingFragment) {
			screen = screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
		}
		if (screen instanceof AboutFragment && !((AboutFragment) screen).dialogShowing) {
			setCurrentTab("TAB_SETTING");
			((AboutFragment) screen).handleNavigation(NavTarget.Tab, tabId);
		} else if (screen instanceof DailyRoutineFragment && !((DailyRoutineFragment) screen).dialogShowing) {
			setCurrentTab("TAB_SETTING");
			((DailyRoutineFragment) screen).leave(NavTarget.Tab, tabId);
		} else if (screen instanceof HealthTargetFragment && !((HealthTargetFragment) screen).ignoreBack) {
			setCurrentTab("TAB_SETTING");
			((HealthTargetFragment) screen).exitScreen(NavTarget.Tab, tabId);
		} else if (screen instanceof BolusSettingFragment && !((BolusSettingFragment) screen).tabSwitching) {
			setCurrentTab("TAB_SETTING");
			((BolusSettingFragment) screen).leaveScreen(NavTarget.Tab, tabId);
		} else if (screen instanceof DisplaySettingFragment && !((DisplaySettingFragment) screen).navigating) {
			setCurrentTab("TAB_SETTING");
			((DisplaySettingFragment) screen).requestNavigate(NavTarget.Tab, tabId);
		} else if (screen instanceof MeterSearchFragment && !((MeterSearchFragment) screen).confirmShowing) {
			setCurrentTab("TAB_SETTING");
			((MeterSearchFragment) screen).handleBack(NavTarget.Tab, tabId);
		} else if (screen instanceof ExportFragment) {
			// nothing to save: the export screen only closes, the change stands
			((ExportFragment) screen).navigate(NavTarget.Tab, tabId);
		}
	}

	public TabHost getTabHost() {
		return tabHost;
	}

	public void setCurrentTab(String tag) {
		tabHost.setCurrentTabByTag(tag);
	}

	public void setTabWidgetVisibility(int visibility) {
		tabHost.getTabWidget().setVisibility(visibility);
	}

	/** The demo data store, refreshed when the demo data or the account are reset. */
	public DemoDataManager getTabPagerState() {
		boolean demoMode = isDemoMode();
		return DemoDataManager.getInstance(DbHelper.getInstance(this).getDatabase(), demoMode);
	}

	/** Called by DemoManager when new demo data has been written. */
	public void handleDemoMode() {
		refreshDataFragment();
	}

	/** Rebuilds the records tab, so that it shows the records as they are now. */
	public void refreshDataFragment() {
		Fragment data = getSupportFragmentManager().findFragmentByTag("TAB_DATA");
		if (data != null && !data.isDetached()) {
			getSupportFragmentManager().beginTransaction().detach(data).commitNowAllowingStateLoss();
			getSupportFragmentManager().beginTransaction().attach(data).commitNowAllowingStateLoss();
		}
	}

	/** The glucose-ketone index (GKI or ratio, per GKI_OPTION_KETONE_INDEX) of the records, over the analysis pages. */
	public void showKetoneIndex() {
		setCurrentTab("TAB_ANALYSIS");
		getSupportFragmentManager().executePendingTransactions();
		KetoneIndexFragment index = KetoneIndexFragment.newInstance();
		index.setReadings(((RecordListFragment) getSupportFragmentManager().findFragmentByTag("TAB_DATA")).getRecordMap());
		getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS").getChildFragmentManager().beginTransaction()
				.add(R.id.fragment_stack, index, "KetoneIndexFragment").addToBackStack(null).commit();
	}

	/** The diary's "current plan" (DiaryFragment.currentPlanListener, which no view is given) is today's page of the diary. */
	@Override
	public void navigateTo(String fromTag, String toTag, Object arg, boolean addToBackStack) {
		Fragment diary = getSupportFragmentManager().findFragmentByTag("TAB_DIARY");
		if ("FRAGMENT_CURRENT_PLAN2".equals(toTag) && diary instanceof DiaryPagerFragment) {
			((DiaryPagerFragment) diary).refreshPages(Calendar.getInstance());
		}
	}

	/** Shows the EULA until it has been accepted; then the login check. */
	public void showEulaIfNeeded() {
		if (Boolean.valueOf(PreferencesUtils.getPreference(this, "EULA_ACCEPTED", false).toString())) {
			checkLoginStatus();
		} else if (getSupportFragmentManager().findFragmentByTag(EULA_TAG) == null) {
			EulaDialogFragment.newInstance(this).show(getSupportFragmentManager(), EULA_TAG);
		}
	}

	public void dismissEulaDialog() {
		DialogFragment eula = (DialogFragment) getSupportFragmentManager().findFragmentByTag(EULA_TAG);
		if (eula != null) {
			eula.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onEulaAccepted(DialogFragment dialogFragment, boolean bothAccepted) {
		PreferencesUtils.savePreference(this, "EULA_ACCEPTED", bothAccepted);
		dialogFragment.dismiss();
		checkLoginStatus();
	}

	/** Shows the telehealth login until the user has logged in or chosen to go on without an account. */
	public void checkLoginStatus() {
		boolean confirmed = Boolean.valueOf(PreferencesUtils.getPreference(this, "LOGIN_CONFIRMED", false).toString());
		if (!confirmed && getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) == null) {
			LoginFragment.newInstance().show(getSupportFragmentManager(), LoginFragment.TAG);
		}
		startupDone = confirmed;
	}

	private String[] locationAndStoragePermissions() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}
		return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	}

	private boolean granted(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public boolean hasLocationAndStoragePermissions() {
		return granted(locationAndStoragePermissions());
	}

	public void requestLocationAndStoragePermissions() {
		ActivityCompat.requestPermissions(this, locationAndStoragePermissions(), REQUEST_PERMISSIONS);
	}

	private String[] bluetoothPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
		}
		return new String[0];
	}

	public boolean checkBluetoothPermissions() {
		return granted(bluetoothPermissions());
	}

	public void requestBluetoothScanPermission() {
		ActivityCompat.requestPermissions(this, bluetoothPermissions(), REQUEST_BLUETOOTH_PERMISSIONS);
	}

	/** Asks to turn Bluetooth on when it is off, and sets locationState for the meter search. */
	public void checkBluetoothAndLocation() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
		}
		if (!hasLocationAndStoragePermissions()) {
			locationState = 2;
			requestLocationAndStoragePermissions();
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationState = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 1 : 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSIONS) {
			permissionState = hasLocationAndStoragePermissions() ? 2 : 1;
			locationPermissionDenied = permissionState == 1;
		}
	}

	public void toggleGuide(boolean hide) {
		View guide = findViewById(R.id.fl_main_guide);
		if (guide != null) {
			guide.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}
}
