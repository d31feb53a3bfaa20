/*
 * Exercises the export page of the settings tab. Setup stores a meter profile and two glucose
 * readings, one two days back and one 22 days back, then opens the page and clears any started
 * intents. One test picks the seven-day period on the wheel, gives a recipient, waits for the
 * chooser, and reads the CSV behind the attached content URI to check it holds a header and only
 * the recent reading, in mmol/L. The other checks that a malformed address shows an error dialog,
 * starts nothing, and that a later bad address raises a fresh dialog.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dao.MedicalRecordDao;
import app.demo.DbTestSupport;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

/** Settings → Export (J22): the records of the chosen period as a CSV, handed to an e-mail app. */
@RunWith(RobolectricTestRunner.class)
public class ExportFragmentTest {
	private Context context;
	private MainActivity activity;
	/**
	 * Time of the reading inside the seven-day window; the expected CSV row is built from it
	 * through text().
	 */
	private Calendar recent;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ChartShareTest.forgetFileProviderRoots();
		activity = AppHost.startPastFirstRun();
		// glucose shown in mmol/L; readings imported after the start
		PreferencesUtils.savePreference(context, "GLUCOSE_UNIT", "1");
		SQLiteDatabase db = DbHelper.getInstance(context).getDatabase();
		ContentValues meter = new ContentValues();
		meter.put("device_type", "4279");
		meter.put("device_id", "SN4279A");
		// add() links every record to meter profile id 1, which this insert is expected to
		// receive.
		db.insert("meter_profile", null, meter);
		recent = Calendar.getInstance();
		recent.add(Calendar.DAY_OF_MONTH, -2);
		recent.set(Calendar.HOUR_OF_DAY, 8);
		recent.set(Calendar.MINUTE, 5);
		Calendar old = (Calendar) recent.clone();
		// The older reading is 22 days back: inside "all" but outside seven days, so only the
		// period filter keeps it out of the export.
		old.add(Calendar.DAY_OF_MONTH, -20);
		add(db, MeasureType.BG, 126, recent);
		add(db, MeasureType.BG, 90, old);

		activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
		idle();
		activity.findViewById(R.id.export_service).performClick();
		idle();
		// Drops intents started while opening the tab, so the first intent read in a test is the
		// one the export starts.
		shadowOf(activity).clearNextStartedActivities();
	}

	/**
	 * Stores one reading through the DAO with the raw value in value1; a BG of 126 shown in mmol/L
	 * is 126 divided by about 18, which gives the 7.0 the export test expects.
	 */
	private static void add(SQLiteDatabase db, MeasureType type, double value, Calendar time) {
		RecordEntity record = new RecordEntity();
		record.setType(type.getCode());
		record.setDatetime(time.getTimeInMillis());
		record.setValue1(value);
		record.setMeterProfileId(1);
		// as the meter import stores it
		record.setContent("");
		new MedicalRecordDao(db).insertRecord(record);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the open wheel that lies rows below the middle one. */
	private static void tapWheelRow(int rows) {
		View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
		// Offset in pixels from the wheel's middle, counting 40 dp per row scaled by screen
		// density; at density 1, rows = 1 gives height / 2 + 40.
		float y = wheel.getHeight() / 2f + rows * 40 * wheel.getResources().getDisplayMetrics().density;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart with no move between, make a tap rather
		// than a scroll.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}

	/**
	 * Year/month/day hour:minute with the month made 1-based and no zero padding, so minute 5
	 * prints as 5, not 05, matching the export's format.
	 */
	private static String text(Calendar c) {
		return String.format("%d/%d/%d %d:%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	@Test
	public void exportsTheRecordsOfThePickedPeriodToTheAddressGiven() throws Exception {
		TextView period = (TextView) activity.findViewById(R.id.list_time_peroid);
		// The period starts on "all"; the next row below it on the wheel is the seven-day option.
		assertEquals(context.getString(R.string.all), period.getText().toString());
		period.performClick();
		idle();
		tapWheelRow(1);
		assertEquals(context.getString(R.string.seven_days), period.getText().toString());
		((TextView) activity.findViewById(R.id.tv_email)).setText("doctor@example.org");
		activity.findViewById(R.id.btn_export).performClick();

		Intent chooser = null;
		// The export finishes asynchronously, so the loop sleeps 50 ms and idles up to 100 times,
		// about five seconds, until the chooser is started.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(chooser);
		// the progress dialog shown while the file was written is gone
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAB_SETTING").getChildFragmentManager()
				.findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertArrayEquals(new String[]{"doctor@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		assertEquals("content", files.get(0).getScheme());
		assertEquals("com.cyrobex.tdlink.hm.fileprovider", files.get(0).getAuthority());

		// the app's documents folder, which the provider serves under "documents"
		assertEquals("documents", files.get(0).getPathSegments().get(0));
		// Rebuilds the file's path from the documents folder and the URI's last segment, its file
		// name.
		File csv = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), files.get(0).getLastPathSegment());
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		// A header plus one row: the 22-day-old reading of 90 is left out by the seven-day period.
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains(context.getString(R.string.blood_glucose) + "(" + context.getString(R.string.mmol_l) + ")"));
		// Nine quoted columns: the time, 7.0 converted from 126, then seven empty fields.
		assertEquals("\"" + text(recent) + "\",\"7.0\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"", lines.get(1));
	}

	@Test
	public void refusesABadAddress() {
		((TextView) activity.findViewById(R.id.tv_email)).setText("doctor@example");
		activity.findViewById(R.id.btn_export).performClick();
		idle();

		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(context.getString(R.string.err_4010),
				((TextView) error.findViewById(R.id.tv_content)).getText().toString());
		// A refused address must start no intent at all.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// once confirmed, the next bad address is refused again
		error.findViewById(R.id.btn_confirm).performClick();
		idle();
		assertFalse(error.isShowing());
		activity.findViewById(R.id.btn_export).performClick();
		idle();
		// A different dialog instance shows that the second refusal is raised anew rather than the
		// old dialog reappearing.
		assertNotSame(error, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
