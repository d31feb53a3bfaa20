/*
 * Checks LabResultImporter end to end. It registers a meter by MAC address, then imports a glucose
 * reading, the hematocrit measured at the same moment and a later ketone reading. The stored rows
 * are read back in the order the full record query returns them. The test checks that the
 * hematocrit adds a hemoglobin row marked for calculation, whose value the record repository later
 * works out from that hematocrit.
 */
package app.demo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.MedicalRecordDao;
import app.entity.RecordEntity;
import app.labresult.GlucoseEntry;
import app.labresult.HematocritEntry;
import app.labresult.KtvEntry;
import app.labresult.LabEntry;
import app.measure.MeasureType;
import app.medical.HbCalculationMode;
import app.medical.ImportResult;
import app.medical.MealTiming;
import app.medical.PrimaryFlag;
import app.model.MeasureMethod;
import app.model.MeasurementRecord;
import app.model.MeterInfo;
import app.model.Sample;

@RunWith(RobolectricTestRunner.class)
public class LabResultImporterTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = DbTestSupport.openDatabase();
	}

	@After
	public void tearDown() throws Exception {
		DbTestSupport.closeDatabase();
	}

	/**
	 * Wraps one raw reading in the list of int arrays that the entry constructors take; the
	 * importer stores these values comma-joined, as the expected "1,150" shows.
	 */
	private static List<int[]> raw(int... values) {
		List<int[]> rows = new ArrayList<>();
		rows.add(values);
		return rows;
	}

	@Test
	public void importStoresMeterReadingsWithTheirPairedHematocrit() {
		Context context = RuntimeEnvironment.getApplication();
		LabResultImporter importer = new LabResultImporter(db, false, context);
		// createIfAbsent must run before findRecord so that a meter profile exists; its id is then
		// written onto each imported row.
		importer.createIfAbsent("00:11:22:33:44:55", "4279", "SN123");
		MeterInfo meter = importer.findRecord("00:11:22:33:44:55");
		// The daily schedule passed to importRecords, keyed by preference-style names.
		Map<String, String> times = new HashMap<>();
		times.put("GET_UP_TIME", "07:00");
		times.put("BREAKFAST_TIME", "08:00");
		times.put("LUNCH_TIME", "12:00");
		times.put("DINNER_TIME", "18:00");
		times.put("SLEEP_TIME", "23:00");
		Date t1 = new Date(1765350000000L);
		Date t2 = new Date(1765353600000L);
		// a glucose reading with the hematocrit measured with it, then a ketone reading
		List<LabEntry> readings = Arrays.asList(
				new GlucoseEntry(raw(1, 150), t1, Sample.CurrentUser, false, 150, 1, MeasureMethod.AC, MeasureMethod.General, 7),
				new HematocritEntry(raw(2, 45), t1, Sample.CurrentUser, false, 45, 7, MeasureMethod.HEMATOCRIT, 0),
				new KtvEntry(raw(3, 12), t2, Sample.CurrentUser, false, 1.2, 7, MeasureMethod.KETONE, 0));

		// Three readings produce four rows because the hematocrit brings a hemoglobin row with it.
		assertEquals(ImportResult.ImportSuccess, importer.importRecords(context, readings, meter, times, true, 1));

		List<RecordEntity> rows = new MedicalRecordDao(db).queryRecordsFull(null, null, null, false, false, false);
		assertEquals(4, rows.size());
		RecordEntity bg = rows.get(0);
		RecordEntity hct = rows.get(1);
		RecordEntity hb = rows.get(2);
		RecordEntity kt = rows.get(3);
		assertEquals(MeasureType.BG.getCode(), bg.getType());
		assertEquals(150, bg.getValue1(), 0.0001);
		assertEquals(t1.getTime(), bg.getDatetime());
		assertEquals(MeasureMethod.AC.getCode(), (int) bg.getValue4());
		assertEquals(MealTiming.AC.getValue(), (int) bg.getValue5());
		assertEquals(meter.getId(), bg.getMeterProfileId());
		assertEquals("1,150", bg.getRawData());
		assertEquals(1, bg.getRecStatus());

		assertEquals(MeasureType.HEMATOCRIT.getCode(), hct.getType());
		assertEquals(45, hct.getValue1(), 0.0001);
		// The hematocrit is stored as not primary, yet it takes the AC method of the glucose
		// reading taken at the same time rather than the method it was built with.
		assertEquals(PrimaryFlag.notPrimary.getValue(), (int) hct.getValue5());
		assertEquals(MeasureMethod.AC.getCode(), (int) hct.getValue4());

		assertEquals(MeasureType.HB.getCode(), hb.getType());
		assertEquals(HbCalculationMode.NEEDCalculateHB.getValue(), hb.getValue5(), 0.0001);
		// The hemoglobin row sits just before its hematocrit, so its id is one lower; reading it
		// through RecordRepository gives 45 × 0.34 = 15.3.
		assertEquals(hct.getId() - 1, hb.getId());
		assertEquals(15.3, ((MeasurementRecord) new RecordRepository(db, false).getEntityById(hb.getId(), false)).getValue(), 0.0001);

		assertEquals(MeasureType.KT.getCode(), kt.getType());
		assertEquals(1.2, kt.getValue1(), 0.0001);
		assertEquals(t2.getTime(), kt.getDatetime());
	}
}
