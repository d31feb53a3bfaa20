/*
 * Exercises EntryRepository with a diary plan and ItemRepository with HbA1c entries, each on a
 * fresh database. The diary test saves a plan as the editor fills it and reads it back by calendar
 * day with the demo flag off. It then saves the read copy again to check that saving an entry that
 * already has an id updates it. The HbA1c test checks ordering, lookup by time, update and
 * removal.
 */
package app.demo;

import static org.junit.Assert.assertEquals;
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

import app.medical.DiaryType;
import app.model.DiaryEntry;
import app.model.Hba1cEntry;

@RunWith(RobolectricTestRunner.class)
public class DiaryAndHba1cRepositoryTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = DbTestSupport.openDatabase();
	}

	@After
	public void tearDown() throws Exception {
		DbTestSupport.closeDatabase();
	}

	@Test
	public void diaryPlanIsSavedEditedAndListedByDay() {
		EntryRepository repository = new EntryRepository(db);
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.DECEMBER, 10, 7, 50, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// as the plan editor fills it
		DiaryEntry plan = new DiaryEntry();
		plan.setDemoMode(0);
		plan.setTimeMillis(cal.getTimeInMillis());
		plan.setType(1);
		plan.setCategory(DiaryType.Insulin.getCode());
		plan.setCarbs("");
		plan.setIntensity(0);
		plan.setDuration("30");
		plan.setDosage("8");
		plan.setInsulinType(1);
		plan.setNotes("before breakfast");
		// Saving the new entry assigns the id that getEntryById uses below; the category set on
		// the plan is what comes back as its type.
		repository.saveEntry(plan);

		List<DiaryEntry> day = repository.loadEntries(cal.getTime(), false);
		assertEquals(1, day.size());
		DiaryEntry back = day.get(0);
		assertEquals(DiaryType.Insulin.getCode(), back.getType());
		assertEquals("8", back.getDosage());
		assertEquals(1, back.getInsulinType());
		assertEquals("30", back.getDuration());
		assertEquals("before breakfast", back.getNotes());
		assertEquals(cal.getTimeInMillis(), back.getTimeMillis());
		// The same day with the demo flag on and the following day both return nothing, so the day
		// query filters on both date and demo mode.
		assertTrue(repository.loadEntries(cal.getTime(), true).isEmpty());
		assertTrue(repository.loadEntries(new Date(cal.getTimeInMillis() + 24 * 3600000L), false).isEmpty());

		back.setDosage("10");
		back.setStatus(2);
		// Saving the loaded entry updates it in place, so the raw list still holds a single row.
		repository.saveEntry(back);
		DiaryEntry edited = repository.getEntryById(back.getId(), false);
		assertEquals("10", edited.getDosage());
		assertEquals(2, edited.getStatus());
		assertEquals(1, repository.getRawEntries(false).size());
	}

	@Test
	public void hba1cEntriesAreInsertedUpdatedAndDeleted() {
		ItemRepository repository = new ItemRepository(db, false);
		Hba1cEntry entry = new Hba1cEntry();
		entry.setTimeMillis(1700000000000L);
		entry.setDemoMode(0);
		entry.setValue(6.8f);
		repository.saveItem(entry);
		Hba1cEntry later = new Hba1cEntry();
		later.setTimeMillis(1710000000000L);
		later.setValue(7.1);
		repository.saveItem(later);

		// Items come back newest first: the later entry is at index 0, so findIndexByTime finds
		// the earlier one at index 1 and returns -1 for a time that is not held. The later entry
		// never had a demo mode set, yet it still appears in the non-demo list.
		List<Hba1cEntry> all = repository.getAllItems(false);
		assertEquals(2, all.size());
		assertEquals(1710000000000L, all.get(0).getDatetime());
		assertEquals(1, Hba1cEntry.findIndexByTime(all, 1700000000000L));
		assertEquals(-1, Hba1cEntry.findIndexByTime(all, 1));
		assertTrue(repository.getAllItems(true).isEmpty());

		Hba1cEntry first = all.get(1);
		first.setValue(6.5);
		// Saving an entry that was read back updates it; removing index 0 then deletes the later
		// entry, which leaves only the edited 6.5.
		repository.saveItem(first);
		repository.removeItem(all.get(0));
		all = repository.getAllItems(false);
		assertEquals(1, all.size());
		assertEquals(6.5, all.get(0).getValue(), 0.0001);
	}
}
