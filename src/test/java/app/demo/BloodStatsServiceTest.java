/*
 * Stores glucose and ketone readings through RecordRepositoryTest.store and checks the counts and
 * averages BloodStatsService computes for a window ending at now. setUp opens the database through
 * DbTestSupport and tearDown closes it, so each test gets its own database.
 */
package app.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.MedicalRecordDao;
import app.measure.MeasureType;
import app.medical.GlucoseType;
import app.model.LabResult;

@RunWith(RobolectricTestRunner.class)
public class BloodStatsServiceTest {

	private static final long DAY = 24 * 3600000L;
	/**
	 * Fixed reference time, so record times and query windows do not depend on the clock.
	 */
	private final long now = 1765368000000L;
	private Context context;
	private SQLiteDatabase db;
	private MedicalRecordDao dao;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		db = DbTestSupport.openDatabase();
		dao = new MedicalRecordDao(db);
	}

	@After
	public void tearDown() throws Exception {
		DbTestSupport.closeDatabase();
	}

	/**
	 * slot is the measure slot the statistics group readings by.
	 */
	private void bg(double value, int slot, long time) {
		RecordRepositoryTest.store(dao, MeasureType.BG.getCode(), time, value, 0, slot, null, 0);
	}

	@Test
	public void glucoseStatisticsBySlotAgainstTheDefaultTargets() {
		// Gen 70-100, before meal 70-100, after meal 70-140
		bg(90, 0, now - 3600000L);
		bg(150, 0, now - 2 * 3600000L);
		bg(60, 2, now - DAY);
		// Slot 4 is counted with slot 2 as before meal, and slot 7 with slot 3 as after meal, as
		// the AC and PC asserts show.
		bg(95, 4, now - DAY - 3600000L);
		bg(130, 3, now - 2 * DAY);
		bg(200, 7, now - 2 * DAY - 3600000L);
		bg(400, 0, now - 10 * DAY);   // outside the period
		bg(700, 0, now - 3 * DAY);    // out of the meter's range
		bg(100, 1, now - 3 * DAY);    // a slot outside the statistics
		BloodStatsService service = new BloodStatsService(db, false);

		HashMap<GlucoseType, LabResult> stats = service.getGlucoseStats(new Date(now - 6 * DAY), new Date(now), context, false);

		LabResult gen = stats.get(GlucoseType.GEN);
		// GEN holds 90 and 150; only 150 is above 100, and (90+150)/2 = 120.
		assertEquals(2, gen.getTotalCount(), 0);
		assertEquals(1, gen.getHighCount(), 0);
		assertEquals(120.0, gen.getAverage(), 0.0001);
		LabResult ac = stats.get(GlucoseType.AC);
		// AC holds 60, which is low, and 95, which is normal, against 70-100; (60+95)/2 = 77.5.
		assertEquals(1, ac.getLowCount(), 0);
		assertEquals(1, ac.getNormalCount(), 0);
		assertEquals(77.5, ac.getAverage(), 0.0001);
		LabResult pc = stats.get(GlucoseType.PC);
		// PC holds 130, within 70-140, and 200, which is high; (130+200)/2 = 165.
		assertEquals(1, pc.getHighCount(), 0);
		assertEquals(165.0, pc.getAverage(), 0.0001);
		LabResult all = stats.get(GlucoseType.ALL);
		assertEquals(6, all.getTotalCount(), 0);
		assertEquals(2, all.getHighCount(), 0);
		assertEquals(1, all.getLowCount(), 0);
		// The six readings in the window sum to 725, and 725/6 = 120.83; asserted as 120.8, so the
		// average comes back rounded to one decimal.
		assertEquals(120.8, all.getAverage(), 0.0001);
		// A window with no readings gives null rather than an empty map.
		assertNull(service.getGlucoseStats(new Date(now - 30 * DAY), new Date(now - 20 * DAY), context, false));
	}

	@Test
	public void ketoneStatisticsInMmol() {
		// stored as mmol/L x 30: 1.2 mmol/L is above the 0.6 mmol/L default, 0.3 is not
		RecordRepositoryTest.store(dao, MeasureType.KT.getCode(), now - 3600000L, 36, 7, 0, null, 0);
		RecordRepositoryTest.store(dao, MeasureType.KT.getCode(), now - DAY, 9, 7, 0, null, 0);
		// A glucose reading in the same window; the ketone total of 2 shows it is left out.
		bg(120, 0, now - DAY);
		BloodStatsService service = new BloodStatsService(db, false);

		LabResult kt = service.getKetoneStats(new Date(now - 6 * DAY), new Date(now), context, false).get(GlucoseType.ALL);

		assertEquals(2, kt.getTotalCount(), 0);
		assertEquals(1, kt.getHighCount(), 0);
		assertEquals(1, kt.getNormalCount(), 0);
		// 36/30 = 1.2 and 9/30 = 0.3, so the mean is 0.75; asserted as 0.8, rounded to one
		// decimal.
		assertEquals(0.8, kt.getAverage(), 0.0001);
		// getBloodTestStats keys by MeasureType and gives the same ketone average.
		assertEquals(0.8, service.getBloodTestStats(new Date(now - 6 * DAY), new Date(now), context, false)
				.get(MeasureType.KT).getAverage(), 0.0001);
	}
}
