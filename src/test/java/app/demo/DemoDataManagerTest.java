/*
 * Runs DemoDataManager against a database that DbTestSupport opens fresh for each test, and checks
 * the results with direct SQL counts and the entry and record repositories. One test generates
 * demo data, checks that it stays apart from user rows, and then clears it by calling setUp again.
 * The other test round-trips settings and reads the hospital list from the schema arrays.
 */
package app.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.measure.MeasureType;
import app.medical.LocalDatabaseSchema;

@RunWith(RobolectricTestRunner.class)
public class DemoDataManagerTest {

	private Context context;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		db = DbTestSupport.openDatabase();
	}

	@After
	public void tearDown() throws Exception {
		DbTestSupport.closeDatabase();
	}

	/**
	 * Reads the single integer returned by an aggregate query; moveToFirst must run before
	 * getInt(0), and the cursor is closed here because callers only need the number.
	 */
	private int count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void demoDataIsGeneratedApartFromTheUsersAndRemovedAgain() {
		DemoDataManager manager = new DemoDataManager(db, true);
		// Calling setUp and then refresh fills in the demo rows; every generated row carries
		// isdemo = 1, so the non-demo count below stays at 0.
		manager.setUp(context, true);
		manager.refresh(context);

		assertTrue(count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1 AND m_type = 1") > 0);
		assertTrue(count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1 AND m_type = 92") > 0);
		assertEquals(0, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 0"));
		assertTrue(manager.getRecordCount() > 0);
		assertTrue(new EntryRepository(db).getAllEntries(true).size() > 0);
		assertTrue(new EntryRepository(db).getAllEntries(false).isEmpty());
		assertTrue(new RecordRepository(db, false).getRecordsByType(MeasureType.BG, false).isEmpty());

		// A second setUp with the same flag empties both medical_record and diary instead of
		// adding demo data again.
		manager.setUp(context, true);
		assertEquals(0, count("SELECT COUNT(*) FROM medical_record"));
		assertEquals(0, count("SELECT COUNT(*) FROM diary"));
	}

	@Test
	public void settingsAndSitesComeFromTheDatabase() {
		DemoDataManager manager = new DemoDataManager(db, false);
		Map<String, Object> values = new HashMap<>();
		values.put("HEIGHT", 182);
		values.put("GLUCOSE_UNIT", "1");
		values.put("KT_HIGH", 0.9f);
		manager.saveSettings(values);

		// The second argument to getSettings changes with the stored value's type here: 0 for the
		// integer, 1 for the string and 2 for the float.
		assertEquals(182, manager.getSettings(Arrays.asList("HEIGHT"), 0).get("HEIGHT"));
		assertEquals("1", manager.getSettings(Arrays.asList("GLUCOSE_UNIT"), 1).get("GLUCOSE_UNIT"));
		assertEquals(0.9f, (Float) manager.getSettings(Arrays.asList("KT_HIGH"), 2).get("KT_HIGH"), 0.0001f);
		// Expects one hospital per schema region name, with the first hospital carrying the first
		// gateway URL.
		assertEquals(LocalDatabaseSchema.regionNames.length, manager.getHospitals(context).size());
		assertEquals(LocalDatabaseSchema.gatewayUrls[0], manager.getHospitals(context).get(0).getUrl());
	}
}
