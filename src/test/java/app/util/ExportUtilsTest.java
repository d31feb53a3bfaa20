/*
 * Checks ExportUtils.sendCsvByEmail. With a network it writes the measurements to a CSV file on a
 * worker thread, then starts a chooser that wraps an ACTION_SEND_MULTIPLE email intent. Without a
 * network it returns false, starts nothing and saves no file path. The first test polls the main
 * looper until the chooser appears, then reads the file named by the SEND_CSV_FILE preference and
 * checks its lines exactly.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.measure.MeasureType;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;

@RunWith(RobolectricTestRunner.class)
public class ExportUtilsTest {

	/**
	 * Fixed day, chosen hour and minute, seconds zero; the milliseconds are left from the current
	 * time.
	 */
	private static Calendar at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 18, hour, minute, 0);
		return c;
	}

	@Test
	public void writesTheRecordsAsCsvAndOffersTheFileByEmail() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		GlucoseRecord glucose = new GlucoseRecord();
		glucose.setDate(at(8, 5).getTime());
		glucose.setValue(112);
		// Period 2 is expected to show as the before_meal text in the third column.
		glucose.setPeriod(2);
		// The embedded quotes check the CSV escaping, which doubles each quote inside a quoted
		// field.
		glucose.setNotes("after the \"long\" walk");
		MeasurementRecord ketone = new MeasurementRecord();
		ketone.setDate(at(9, 30).getTime());
		ketone.setMeasureType(MeasureType.KT);
		// ketone values are stored as 30 times mmol/L
		ketone.setValue(18);
		ketone.setNotes("");
		List<Measurement> records = Arrays.<Measurement>asList(glucose, ketone);

		assertTrue(ExportUtils.sendCsvByEmail(activity, activity.getSupportFragmentManager(), records, "doctor@example.org"));
		// the file is written on a thread, then handed to the main looper
		Intent chooser = null;
		// Polls for up to 100 × 50 ms, about 5 seconds.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(chooser);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("application/csv", share.getType());
		assertArrayEquals(new String[]{"doctor@example.org"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));

		File csv = new File(PreferencesUtils.getPreference(activity, "SEND_CSV_FILE", "").toString());
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		// One header line plus one line per record.
		assertEquals(3, lines.size());
		// The header starts with a UTF-8 byte order mark, then the localized date label.
		assertTrue(lines.get(0).startsWith("\ufeff" + activity.getString(com.cyrobex.tdlink.hm.R.string.date) + "/"));
		assertEquals(9, lines.get(0).split(",").length);
		String before = activity.getString(com.cyrobex.tdlink.hm.R.string.before_meal);
		// Time fields are not zero padded (8:5), every field is quoted, and unused columns are
		// written as "".
		assertEquals("\"2026/12/18 8:5\",\"112\",\"" + before + "\",\"\",\"\",\"\",\"\",\"\",\"after the \"\"long\"\" walk\"", lines.get(1));
		// The ketone's 18 / 30 = 0.6 lands in the sixth column.
		assertEquals("\"2026/12/18 9:30\",\"\",\"\",\"\",\"\",\"0.6\",\"\",\"\",\"\"", lines.get(2));
	}

	@Test
	public void exportsNothingWithoutANetwork() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		assertFalse(ExportUtils.sendCsvByEmail(activity, activity.getSupportFragmentManager(), Arrays.<Measurement>asList(new GlucoseRecord()), ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(PreferencesUtils.hasPreference(activity, "SEND_CSV_FILE"));
	}
}
