/*
 * Tests reads, edits and deletes through RecordRepository on rows written directly with
 * MedicalRecordDao. The store helper inserts one row and returns its id. Each test then reads the
 * row back as a typed measurement by id, by day or by type, checking that demo rows and other days
 * stay out. The last test checks that hemoglobin reads back in g/dL or is calculated from a
 * hematocrit at the same time.
 */
package app.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dao.MedicalRecordDao;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.medical.HbCalculationMode;
import app.model.GlucoseRecord;
import app.model.MeasureMethod;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.model.RecordSource;

@RunWith(RobolectricTestRunner.class)
public class RecordRepositoryTest {

	private SQLiteDatabase db;
	private MedicalRecordDao dao;
	private RecordRepository repository;
	/**
	 * A fixed local noon, so one hour either side still falls on the same calendar day for the day
	 * query.
	 */
	private long noon;

	@Before
	public void setUp() throws Exception {
		db = DbTestSupport.openDatabase();
		dao = new MedicalRecordDao(db);
		repository = new RecordRepository(db, false);
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.DECEMBER, 10, 12, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		noon = cal.getTimeInMillis();
	}

	@After
	public void tearDown() throws Exception {
		DbTestSupport.closeDatabase();
	}

	/**
	 * Inserts one row with the given fields and returns the id of the first row the full query
	 * gives for that demo flag; the tests treat that id as the row just inserted.
	 */
	static int store(MedicalRecordDao dao, int type, long time, double value, int method, int slot, String note, int demo) {
		RecordEntity e = new RecordEntity();
		e.setType(type);
		e.setDatetime(time);
		e.setValue1(value);
		e.setValue4(method);
		e.setMeasureSlot(slot);
		e.setContent(note);
		e.setIsDemo(demo);
		dao.insertRecord(e);
		List<RecordEntity> all = dao.queryRecordsFull(null, null, null, demo == 1, false, false);
		return all.get(0).getId();
	}

	@Test
	public void glucoseAndKetoneComeBackWithValuesTypesMealFlagDateAndNotes() {
		int bg = store(dao, MeasureType.BG.getCode(), noon, 128, MeasureMethod.AC.getCode(), 2, "after run", 0);
		int kt = store(dao, MeasureType.KT.getCode(), noon + 60000, 15.6, MeasureMethod.KETONE.getCode(), 0, "ketone note", 0);

		GlucoseRecord glucose = (GlucoseRecord) repository.getEntityById(bg, false);
		assertEquals(128, glucose.getValue(), 0.0001);
		assertEquals(MeasureType.BG, glucose.getMeasureType());
		assertEquals(MeasureMethod.AC, glucose.getMeasureMethod());
		assertEquals(new Date(noon), glucose.getDate());
		assertEquals("after run", glucose.getNotes());
		assertEquals(2, repository.getRecordById(bg, false).getMeasureSlot());
		// The measure slot stored on the row is what GlucoseRecord reports as its period.
		assertEquals(2, glucose.getPeriod());

		MeasurementRecord ketone = (MeasurementRecord) repository.getEntityById(kt, false);
		assertEquals(15.6, ketone.getValue(), 0.0001);
		assertEquals(MeasureType.KT, ketone.getMeasureType());
		// A row written directly through the DAO reads back with source Normal.
		assertEquals(RecordSource.Normal, ketone.getSource());
		assertEquals(new Date(noon + 60000), ketone.getDate());
		assertEquals("ketone note", ketone.getNotes());

		List<Measurement> ketones = repository.getRecordsByType(MeasureType.KT, false);
		assertEquals(1, ketones.size());
		assertEquals(kt, ketones.get(0).getId());
	}

	@Test
	public void dayQueryKeepsOtherDaysAndDemoRowsApart() {
		int today = store(dao, MeasureType.BG.getCode(), noon, 110, 0, 0, null, 0);
		store(dao, MeasureType.BG.getCode(), noon - 24 * 3600000L, 140, 0, 0, null, 0);
		store(dao, MeasureType.BG.getCode(), noon, 99, 0, 0, null, 1);

		// One hour after noon is still the same day, so only today's non-demo row matches;
		// yesterday's row and the demo row are left out.
		List<Measurement> day = repository.getRecordsByDate(new Date(noon + 3600000L), false);
		assertEquals(1, day.size());
		assertEquals(today, day.get(0).getId());
		// The type query covers all days, so both non-demo rows are counted.
		assertEquals(2, repository.getRecordsByType(MeasureType.BG, false).size());
		// the demo list starts from a cleared cache, as the record list does when it opens
		repository.recordDao.historyRecords.clear();
		// After the cache is cleared, the demo query sees only the single demo row, while countAll
		// with the flag off counts the two non-demo rows.
		assertEquals(1, repository.getRecordsByType(MeasureType.BG, true).size());
		assertEquals(2, repository.countAll(false));
	}

	@Test
	public void editNoteUploadStateAndDelete() {
		int bg = store(dao, MeasureType.BG.getCode(), noon, 128, 0, 0, null, 0);
		RecordEntity record = repository.getRecordByIdOrNull(bg, false);
		record.setNotes("edited");
		record.setUploadStatus(2);
		// The edited note and upload status go through both replaceRecord and updateRecord, and
		// the reload below checks that both changes persisted.
		repository.replaceRecord(record, false);
		repository.updateRecord(record, false);
		Measurement back = repository.getEntityById(bg, false);
		assertEquals("edited", back.getNotes());
		assertEquals(2, back.getUploadStatus());

		// Given the existing record, saveRecord leaves no BG row behind, so both the type query
		// and findLastByType come back empty.
		repository.saveRecord(record);
		assertTrue(repository.getRecordsByType(MeasureType.BG, false).isEmpty());
		assertNull(repository.findLastByType(MeasureType.BG, false));
	}

	@Test
	public void hemoglobinIsReadInGdlAndCalculatedFromTheFollowingHematocrit() {
		int hb = store(dao, MeasureType.HB.getCode(), noon, 142, MeasureMethod.HB.getCode(), 0, null, 0);
		RecordEntity calc = new RecordEntity();
		calc.setType(MeasureType.HB.getCode());
		calc.setDatetime(noon + 60000);
		// This HB row has no reading of its own: value1 is 65535 and value5 flags it for
		// calculation from the hematocrit stored at the same time.
		calc.setValue1(65535);
		calc.setValue5(HbCalculationMode.NEEDCalculateHB.getValue());
		dao.insertRecord(calc);
		store(dao, MeasureType.HEMATOCRIT.getCode(), noon + 60000, 46, 0, 0, null, 0);

		// A measured HB of 142 reads back divided by ten, as 14.2.
		assertEquals(14.2, ((MeasurementRecord) repository.getEntityById(hb, false)).getValue(), 0.0001);
		// 46 x 0.34 = 15.64, floored to one decimal
		assertEquals(15.6, ((MeasurementRecord) repository.getEntityById(hb + 1, false)).getValue(), 0.0001);
	}
}
