/*
 * Tests DbHelper against Robolectric's SQLite: schema creation with its seed rows, the upgrade
 * from version 10, and recalculateGlucoseBackups. setUp and tearDown clear the static instance
 * fields of DbHelper and RecordRepository by reflection, so each test gets a new helper and
 * database. The count, value1 and insert helpers read and write medical_record with raw SQL around
 * the DAO.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.MedicalRecordDao;
import app.demo.RecordRepository;
import app.entity.RecordEntity;
import app.medical.HbCalculationMode;
import app.medical.LocalDatabaseSchema;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private Context context;
	private DbHelper helper;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		context = RuntimeEnvironment.getApplication();
		helper = DbHelper.getInstance(context);
		db = helper.getDatabase();
	}

	@After
	public void tearDown() throws Exception {
		helper.close();
		resetSingletons();
	}

	/**
	 * Sets the static field named "instance" to null on each class. It throws if either class has
	 * no such field, and other test classes in app.util can call it.
	 */
	static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[]{DbHelper.class, RecordRepository.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Returns column 0 of the first row as an int, so the query must return at least one row.
	 */
	private int count(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private double value1(int id) {
		Cursor c = db.rawQuery("SELECT value_1 FROM medical_record WHERE _id = ?", new String[]{String.valueOf(id)});
		c.moveToFirst();
		double v = c.getDouble(0);
		c.close();
		return v;
	}

	/**
	 * Returns MAX(_id) after the insert as the new row's id, which holds as long as the newest row
	 * has the highest id.
	 */
	private int insert(int type, long time, double value, double value5) {
		RecordEntity e = new RecordEntity();
		e.setType(type);
		e.setDatetime(time);
		e.setValue1(value);
		e.setValue5(value5);
		new MedicalRecordDao(db).insertRecord(e);
		return count("SELECT MAX(_id) FROM medical_record");
	}

	@Test
	public void createsTablesAndSeedRows() {
		// The setting table gets one row for each statement in defaultSettingsSql, counted by
		// splitting on ";".
		assertEquals(LocalDatabaseSchema.defaultSettingsSql.split(";").length, count("SELECT COUNT(*) FROM setting"));
		assertEquals(170, count("SELECT conf_int_value FROM setting WHERE conf_name = 'HEIGHT'"));
		assertEquals(LocalDatabaseSchema.regionNames.length, count("SELECT COUNT(*) FROM tele_health_system_url"));
		assertEquals(0, count("SELECT COUNT(*) FROM medical_record"));
		for (String table : new String[]{"diary", "hba1c", "medical_record_note", "meter_profile", "demo_meter_profile"}) {
			assertEquals(table, 1, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table));
		}
		// opening again neither recreates nor seeds twice
		helper.onCreate(db);
		// The url table count is unchanged after the second onCreate.
		assertEquals(LocalDatabaseSchema.regionNames.length, count("SELECT COUNT(*) FROM tele_health_system_url"));
	}

	@Test
	public void upgradeFromVersion10MovesKetoneThresholdsAndRecalculatesHb() {
		PreferencesUtils.savePreference(context, "KT_HIGH", 300.0f);
		PreferencesUtils.savePreference(context, "KT_LOW", 45.0f);
		PreferencesUtils.savePreference(context, "TELEHEALTH_SITE_NAME", "Example Demo");
		long t = 1700000000000L;
		// the importer stores the Hb row first, then its hematocrit
		int hb = insert(91, t, 0, HbCalculationMode.NEEDCalculateHB.getValue());
		// A hematocrit of 45 at the same time as the Hb row inserted just before.
		insert(90, t, 45, 0);

		// on a German phone, where decimals take a comma
		Locale phone = Locale.getDefault();
		// The locale is restored in finally so that the other tests run with the original default,
		// even if the upgrade throws.
		Locale.setDefault(Locale.GERMANY);
		try {
			helper.onUpgrade(db, 10, DbHelper.DATABASE_VERSION);
		} finally {
			Locale.setDefault(phone);
		}

		// KT thresholds divided by 30 into the second unit
		assertEquals(10.0f, (Float) PreferencesUtils.getPreference(context, "KT_HIGH2", 0f), 0.001f);
		assertEquals(1.5f, (Float) PreferencesUtils.getPreference(context, "KT_LOW2", 0f), 0.001f);
		assertEquals(1, count("SELECT COUNT(*) FROM setting WHERE conf_name = 'KT_HIGH2'"));
		// Double.parseDouble needs a dot, so this checks that the value stored during the
		// German-locale upgrade was not written with a comma.
		assertEquals(1.5, Double.parseDouble(DatabaseUtils.stringForQuery(db, "SELECT conf_ft_value FROM setting WHERE conf_name = 'KT_LOW2'", null)), 0.001);
		// the Hb row that needs calculating gets Hb = HCT x 0.34 (stored x10) from the HCT before it
		assertEquals(153.0, value1(hb), 0.001);
		// The saved site name has been resolved to its gateway URL.
		assertEquals("https://oauth.vendor.example/demosite/DeliverData/GatewayAPI.aspx",
				PreferencesUtils.getPreference(context, "TELEHEALTH_URL", ""));
		// The url table was seeded again without duplicates.
		assertEquals(LocalDatabaseSchema.regionNames.length, count("SELECT COUNT(*) FROM tele_health_system_url"));
	}

	@Test
	public void recalculateGlucoseBackupsConvertsTheRunAfterAJump() {
		long t = 1700000000000L;
		// read newest first: 9, 3, 4, 12
		int a = insert(92, t + 4000, 9, 0);
		int b = insert(92, t + 3000, 3, 0);
		int c = insert(92, t + 2000, 4, 0);
		int d = insert(92, t + 1000, 12, 0);

		// Of the four readings, only the two that follow the drop from 9, namely 3 and 4, are
		// expected to change.
		helper.recalculateGlucoseBackups(db);

		assertEquals(9.0, value1(a), 0.001);
		// Each converted value is rounded with roundCholesterolTenth and then multiplied by 30,
		// while the readings of 9 and 12 keep their values.
		assertEquals(GlucoseUtils.roundCholesterolTenth(3) * 30, value1(b), 0.001);
		assertEquals(GlucoseUtils.roundCholesterolTenth(4) * 30, value1(c), 0.001);
		assertEquals(12.0, value1(d), 0.001);
		// Exactly the two converted rows get a nonzero value_1_backup.
		assertEquals(2, count("SELECT COUNT(*) FROM medical_record WHERE value_1_backup != 0"));
	}
}
