package com.cyrobex.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.dao.MedicalRecordDao;
import app.demo.DbTestSupport;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import bluetooth.BluetoothUtil;
import com.cyrobex.tdlink.hm.view.BluetoothDeviceDialog;
import glucometer.StandInMeter;

/**
 * Import from the bonded stand-in meter: ImportActivity started with the intent the main screen sends for the picked
 * meter, through MonitorMeterConnectionService, ImportRecordFragment and ImportMeterRecordService.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportMeterRecordServiceTest {

	/**
	 * importFromMeter() picks this address, and the METER_MAC_ADDRESS extra of the import intent
	 * must equal it.
	 */
	private static final String ADDRESS = "00:11:22:AA:BB:CC";

	private Application app;
	private StandInMeter meter;
	private MonitorMeterConnectionService monitor;
	private ActivityController<MainActivity> main;
	private ActivityController<ImportActivity> importScreen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DbTestSupport.resetSingletons();
		PreferencesUtils.savePreference(app, "EULA_ACCEPTED", true);
		PreferencesUtils.savePreference(app, "LOGIN_CONFIRMED", true);
		// Granted up front, because nothing in this class answers a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The SERIAL_NO preference is later expected to hold this second argument in lower case.
		meter = new StandInMeter(ADDRESS, "0123456789ABCDEF");
		shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
		// the stand-in is the phone's only bonded device (the app keeps its adapter from one test to the next)
		shadowOf(BluetoothUtil.getAdapter()).setBondedDevices(new HashSet<>());
		meter.pair(BluetoothUtil.getAdapter());

		// Robolectric creates no service by itself: these are the ones the app starts and binds
		monitor = Robolectric.buildService(MonitorMeterConnectionService.class).create().get();
		// Built only for its binder, which bindService will hand to the app.
		ImportMeterRecordService importService = Robolectric.buildService(ImportMeterRecordService.class).create().get();
		// After this, a bindService call with an equal intent connects to these hand-built
		// instances with their binders.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MonitorMeterConnectionService.class),
				new ComponentName(app, MonitorMeterConnectionService.class), monitor.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ImportMeterRecordService.class),
				new ComponentName(app, ImportMeterRecordService.class), importService.onBind(null));
		// the main screen is in front (MainActivity.onResume) and has started the monitor
		MainActivity.appVisible = true;
		// A null intent and start id 1, as for a first start. waitFor then polls until the monitor
		// holds a meter.
		monitor.onStartCommand(null, 0, 1);
		waitFor(() -> monitor.getMeter() != null);
	}

	private ImportActivity importFromMeter() throws InterruptedException {
		return importFromMeter(ADDRESS);
	}

	/**
	 * The user taps import in the settings tab and picks the meter at address (the only bonded meter is picked by
	 * itself); its intent runs the import screen.
	 */
	private ImportActivity importFromMeter(String address) throws InterruptedException {
		// Each call builds a fresh MainActivity and overwrites main, so logbook and newIntent act
		// on the latest one.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// the first run's permission request is not the import
		shadowOf(main.get()).clearNextStartedActivities();
		// Idling lets the tab's fragment transaction run, so the import view exists before it is
		// looked up.
		main.get().getTabHost().setCurrentTabByTag("TAB_SETTING");
		shadowOf(Looper.getMainLooper()).idle();
		main.get().getSupportFragmentManager().findFragmentByTag("TAB_SETTING").getChildFragmentManager()
				.findFragmentById(R.id.fragment_stack).getView().findViewById(R.id.iv_import).performClick();
		// There are two outcomes. With one bonded meter the import intent is started at once. With
		// more, the device dialog shows. peek leaves the intent queued for getNextStartedActivity.
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() instanceof BluetoothDeviceDialog && ShadowDialog.getLatestDialog().isShowing());
		if (shadowOf(main.get()).peekNextStartedActivity() == null) {
			// the list shows the bonded meters in the phone's order
			ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
			// For example, with two bonded meters, picking the second one's address gives row 1,
			// used as both position and id.
			int row = BluetoothUtil.getBondedDevices().indexOf(BluetoothUtil.findRemoteDevice(address));
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		}
		Intent picked = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(address, picked.getStringExtra("METER_MAC_ADDRESS"));
		// Robolectric does not act on startActivity, so the import screen is built here from the
		// intent that was sent.
		importScreen = Robolectric.buildActivity(ImportActivity.class, picked).setup();
		return importScreen.get();
	}

	/**
	 * Checks the condition before each 20 ms sleep and then idles the main looper, so callbacks
	 * that background threads post to it run. After 20 s the assertion fails.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Reads the last entry of the application's broadcast list, so at least one broadcast must
	 * have been sent.
	 */
	private static String lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	/** The results the records tab of the main screen lists. */
	private List<String> logbook() {
		// Measuring and laying out at a fixed 480 x 2000 px makes the ListView create its rows.
		// Only rows that fit in that height are read.
		ListView list = main.get().getSupportFragmentManager().findFragmentByTag("TAB_DATA").getView().findViewById(R.id.record_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> results = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String result = ((TextView) list.getChildAt(i).findViewById(R.id.tx_result)).getText().toString();
			// Rows with an empty result text are left out.
			if (!result.isEmpty()) {
				results.add(result);
			}
		}
		return results;
	}

	/**
	 * Sorted in natural order, so comparisons do not depend on the order in which records were
	 * stored.
	 */
	private List<Integer> recordTypes() {
		List<Integer> types = new ArrayList<>();
		for (RecordEntity record : new MedicalRecordDao(DbHelper.getInstance(app).getDatabase())
				.queryRecordsFull(null, null, null, false, false, false)) {
			types.add(record.getType());
		}
		types.sort(null);
		return types;
	}

	@Test
	public void importStoresTheMeterReadingsOnceAndGoesBackToTheLogbook() throws Exception {
		long now = System.currentTimeMillis();
		// Readings of three kinds, 3, 2 and 1 hours old.
		meter.addReading(new StandInMeter.Reading(123, StandInMeter.GLUCOSE, 1, new Date(now - 3 * 3600000L)));
		meter.addReading(new StandInMeter.Reading(180, StandInMeter.CHOLESTEROL, 0, new Date(now - 2 * 3600000L)));
		meter.addReading(new StandInMeter.Reading(12, StandInMeter.KETONE, 0, new Date(now - 3600000L)));
		meter.start();

		ImportActivity first = importFromMeter();
		waitFor(first::isFinishing);
		Intent back = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
		assertEquals(16, back.getIntExtra("IMPORT_LAST_STATE", 0));
		// Delivers the intent back to the existing MainActivity, as Android does for a running
		// activity.
		main.newIntent(back);
		shadowOf(Looper.getMainLooper()).idle();
		// the records tab opens on the kind of the newest reading
		assertEquals(List.of("0.4"), logbook());
		// the connection made for the import does not open a second import screen
		assertNull(shadowOf(first).getNextStartedActivity());
		// The expected codes are in the sorted order that recordTypes returns. Three readings give
		// three records.
		assertEquals(List.of(MeasureType.BG.getCode(), MeasureType.KT.getCode(), MeasureType.CHOL.getCode()), recordTypes());
		assertEquals("0123456789abcdef", PreferencesUtils.getPreference(app, "SERIAL_NO", ""));
		assertEquals("4279", PreferencesUtils.getPreference(app, "PROJ_CODE", ""));
		// The meter's clock must be within two minutes of the test's start after the import.
		assertTrue(Math.abs(meter.getClock().getTime() - now) < 120000);

		// the next import brings only what was measured since
		meter.addReading(new StandInMeter.Reading(140, StandInMeter.GLUCOSE, 2, new Date(now - 60000L)));
		// Only the new reading is added, going from 3 records to 4.
		ImportActivity second = importFromMeter();
		waitFor(second::isFinishing);
		assertEquals(List.of(MeasureType.BG.getCode(), MeasureType.BG.getCode(), MeasureType.KT.getCode(),
				MeasureType.CHOL.getCode()), recordTypes());
		meter.stop();
	}

	@Test
	public void importAfterAnotherMetersReadsTheMeterPicked() throws Exception {
		long now = System.currentTimeMillis();
		meter.addReading(new StandInMeter.Reading(123, StandInMeter.GLUCOSE, 0, new Date(now - 3600000L)));
		meter.start();
		// The first import, with only one bonded meter, takes the direct path.
		waitFor(importFromMeter()::isFinishing);

		// a second bonded meter; the first stays on
		StandInMeter other = new StandInMeter("00:11:22:DD:EE:FF", "FEDCBA9876543210");
		other.pair(BluetoothUtil.getAdapter());
		other.addReading(new StandInMeter.Reading(140, StandInMeter.GLUCOSE, 0, new Date(now - 60000L)));
		other.start();
		// Two meters are bonded now, so this goes through the device dialog.
		ImportActivity second = importFromMeter("00:11:22:DD:EE:FF");
		waitFor(second::isFinishing);
		main.newIntent(shadowOf(second).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		// 140 (1 minute old) is listed before 123 (1 hour old), so the other meter's reading was
		// stored beside the first one.
		assertEquals(List.of("140", "123"), logbook());
		assertEquals("fedcba9876543210", PreferencesUtils.getPreference(app, "SERIAL_NO", ""));
		other.stop();
		meter.stop();
	}

	@Test
	public void importedMealTagsCountInTheSummaryAverage() throws Exception {
		long now = System.currentTimeMillis();
		meter.addReading(new StandInMeter.Reading(65, StandInMeter.GLUCOSE, 1, new Date(now - 3 * 3600000L)));
		meter.addReading(new StandInMeter.Reading(126, StandInMeter.GLUCOSE, 2, new Date(now - 2 * 3600000L)));
		meter.addReading(new StandInMeter.Reading(180, StandInMeter.GLUCOSE, 0, new Date(now - 3600000L)));
		meter.start();

		ImportActivity done = importFromMeter();
		waitFor(done::isFinishing);
		main.newIntent(shadowOf(done).getNextStartedActivity());
		main.get().getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
		shadowOf(Looper.getMainLooper()).idle();
		// the before- and after-meal readings count with the untagged one: (65 + 126 + 180) / 3
		assertEquals("124", ((TextView) main.get().findViewById(R.id.tv_bg_7day)).getText().toString());
		meter.stop();
	}

	@Test
	public void meterThatDoesNotAnswerEndsInTheTimeoutMessage() throws Exception {
		// the stand-in stays switched off; the link waits 0.2 s for a reply instead of 5 s, to keep the test short
		monitor.getMeter().setMode(200);

		// The import fragment of the new screen, in which the alert is looked for.
		Fragment screen = importFromMeter().getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
		waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null);
		DialogFragment alert = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
		assertEquals(app.getString(R.string.import_failed_confirm_bluetooth_turned_on),
				shadowOf((AlertDialog) alert.getDialog()).getMessage());
		assertEquals("com.cyrobex.tdlink.hm.COMMUICATION_TIMEOUT", lastBroadcast());
		// A timed-out import stores no records.
		assertTrue(recordTypes().isEmpty());
	}

	@Test
	public void meterThatDoesNotAnswerWhileTheScreenIsAwayEndsInANotificationWithoutSpinner() throws Exception {
		monitor.getMeter().setMode(2000); // long enough for the screen to be left first
		importFromMeter();
		importScreen.pause().stop(); // the user goes to another app
		waitFor(() -> "com.cyrobex.tdlink.hm.COMMUICATION_TIMEOUT".equals(lastBroadcast()));
		// The first notification posted.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.import_failed_confirm_bluetooth_turned_on), shown.extras.getString(Notification.EXTRA_TEXT));
		// The failure notification must carry no indeterminate progress bar.
		assertFalse(shown.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
	}
}
