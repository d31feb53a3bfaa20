package com.cyrobex.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.MedicalRecordDao;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import bluetooth.BluetoothUtil;
import glucometer.StandInMeter;

/**
 * Import from the bonded stand-in meter: ImportActivity started with the intent the main screen sends for the picked
 * meter, through MonitorMeterConnectionService, ImportRecordFragment and ImportMeterRecordService.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportMeterRecordServiceTest {

	private static final String ADDRESS = "00:11:22:AA:BB:CC";

	private Application app;
	private StandInMeter meter;
	private MonitorMeterConnectionService monitor;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Field helper = DbHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		meter = new StandInMeter(ADDRESS, "0123456789ABCDEF");
		shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
		meter.pair(BluetoothUtil.getAdapter());

		// Robolectric creates no service by itself: these are the ones the app starts and binds
		monitor = Robolectric.buildService(MonitorMeterConnectionService.class).create().get();
		ImportMeterRecordService importService = Robolectric.buildService(ImportMeterRecordService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MonitorMeterConnectionService.class),
				new ComponentName(app, MonitorMeterConnectionService.class), monitor.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ImportMeterRecordService.class),
				new ComponentName(app, ImportMeterRecordService.class), importService.onBind(null));
		// the main screen is in front (MainActivity.onResume) and has started the monitor
		MainActivity.appVisible = true;
		monitor.onStartCommand(null, 0, 1);
		waitFor(() -> monitor.getMeter() != null);
	}

	/** Runs the import screen with the intent the main screen sends for the meter picked in the import list. */
	private ImportActivity importFromMeter() {
		Intent intent = new Intent(app, ImportActivity.class)
				.putExtra("METER_MAC_ADDRESS", ADDRESS)
				.putExtra("START_IMPORT_BY_LISTEN_MODE", false)
				.putExtra("BLE_MODE", false)
				.putExtra("BLUETOOTH_STACK_FAIL", false);
		return Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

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
		// the connection made for the import does not open a second import screen
		assertNull(shadowOf(first).getNextStartedActivity());
		assertEquals(List.of(MeasureType.BG.getCode(), MeasureType.KT.getCode(), MeasureType.CHOL.getCode()), recordTypes());
		assertEquals(MeasureType.KT.getCode(), PreferencesUtils.getPreference(app, "IMPORT_LASTED_MEASURETYPE", -1));
		assertEquals("0123456789abcdef", PreferencesUtils.getPreference(app, "SERIAL_NO", ""));
		assertEquals("4279", PreferencesUtils.getPreference(app, "PROJ_CODE", ""));
		assertTrue(Math.abs(meter.getClock().getTime() - now) < 120000);

		// the next import brings only what was measured since
		meter.addReading(new StandInMeter.Reading(140, StandInMeter.GLUCOSE, 2, new Date(now - 60000L)));
		ImportActivity second = importFromMeter();
		waitFor(second::isFinishing);
		assertEquals(List.of(MeasureType.BG.getCode(), MeasureType.BG.getCode(), MeasureType.KT.getCode(),
				MeasureType.CHOL.getCode()), recordTypes());
		meter.stop();
	}

	@Test
	public void meterThatDoesNotAnswerEndsInTheTimeoutMessage() throws Exception {
		// the stand-in stays switched off; the link waits 0.2 s for a reply instead of 5 s, to keep the test short
		monitor.getMeter().setMode(200);

		Fragment screen = importFromMeter().getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
		waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null);
		DialogFragment alert = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
		assertEquals(app.getString(R.string.import_failed_confirm_bluetooth_turned_on),
				shadowOf((AlertDialog) alert.getDialog()).getMessage());
		assertEquals("com.cyrobex.tdlink.hm.COMMUICATION_TIMEOUT", lastBroadcast());
		assertTrue(recordTypes().isEmpty());
	}
}
