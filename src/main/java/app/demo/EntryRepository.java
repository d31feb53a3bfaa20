/*
 * Maps diary rows between the DAO's CalbolusRecord form and the DiaryEntry model that callers use.
 * Each read method asks DiaryDao for records and copies thirteen fields into a new DiaryEntry.
 * saveEntry copies the same fields back and picks update or insert by id. Date bounds are turned
 * into strings by DateUtils before they reach the DAO, and an absent bound becomes an empty
 * string. The boolean passed to each query is handed to the DAO to select which set of rows is
 * read.
 */
package app.demo;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.dao.DiaryDao;
import app.util.DateUtils;
import app.model.CalbolusRecord;
import app.model.DiaryEntry;

public class EntryRepository {

    /**
     * Created once in the constructor and shared by every method; all reads and writes go through
     * it.
     */
    private DiaryDao dao;
    private boolean demoMode;

    public EntryRepository(SQLiteDatabase database) {
        this.dao = new DiaryDao(database);
    }

    /**
     * Formats the entry's date twice and hands the identical string to deleteByDateRange as both
     * start and end, so the range collapses to a single point; the DAO's int result is returned
     * unchanged.
     */
    public int countEntries(DiaryEntry diaryEntry) {
        String x = DateUtils.formatMillis(diaryEntry.getDate());
        String y = DateUtils.formatMillis(diaryEntry.getDate());
        return this.dao.deleteByDateRange(x, y);
    }

    public List<DiaryEntry> getAllEntries(boolean isTest) {
        List<DiaryEntry> entries = new ArrayList<>();
        // Result order follows the DAO's order, and the record's phaseII value becomes the entry's
        // type.
        for (CalbolusRecord entity : this.dao.findPhaseIIEntries(isTest)) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCategory(entity.getPlanCategory());
            entry.setIntensity(entity.getIntensity());
            entry.setDuration(entity.getDuration());
            entry.setDosage(entity.getDosage());
            entry.setInsulinType(entity.getInsulinType());
            entry.setType(entity.getPhaseII());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setDemoMode(entity.getIsDemo());
            entry.setDataSysId(entity.getDataSysId());
            entries.add(entry);
        }
        return entries;
    }

    public List<DiaryEntry> getEntriesInRange(boolean isTest, Date startDate, Date endDate) {
        // A null bound becomes an empty string rather than null; a given start date is widened to
        // the start of its day and an end date to the end of its day, so passing one Date as both
        // bounds covers that whole day.
        String start = startDate == null ? "" : DateUtils.startOfDayMillis(startDate);
        String end = endDate != null ? DateUtils.endOfDayMillis(endDate) : "";
        List<DiaryEntry> entries = new ArrayList<>();
        // Here isTest comes first, while findInDateRangeUnordered below takes it last.
        for (CalbolusRecord entity : this.dao.findInDateRange(isTest, start, end)) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCategory(entity.getPlanCategory());
            entry.setIntensity(entity.getIntensity());
            entry.setDuration(entity.getDuration());
            entry.setDosage(entity.getDosage());
            entry.setInsulinType(entity.getInsulinType());
            entry.setType(entity.getPhaseII());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setDemoMode(entity.getIsDemo());
            entry.setDataSysId(entity.getDataSysId());
            entries.add(entry);
        }
        return entries;
    }

    public DiaryEntry getEntryById(int id, boolean isTest) {
        // The int id is sent as a string; a missing row comes back null from the DAO and is
        // returned as null, not as an empty entry.
        CalbolusRecord entity = this.dao.findById(String.valueOf(id), isTest);
        if (entity != null) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCategory(entity.getPlanCategory());
            entry.setIntensity(entity.getIntensity());
            entry.setDuration(entity.getDuration());
            entry.setDosage(entity.getDosage());
            entry.setInsulinType(entity.getInsulinType());
            entry.setType(entity.getPhaseII());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setDemoMode(entity.getIsDemo());
            entry.setDataSysId(entity.getDataSysId());
            return entry;
        }
        return null;
    }

    public List<DiaryEntry> getEntriesByDate(Date date, boolean isTest) {
        List<DiaryEntry> entries = new ArrayList<>();
        // Builds a one-day window from a single date: a Date anywhere in a day yields that day's
        // start-of-day and end-of-day bounds. Unlike getEntriesInRange, there is no null check on
        // the date before it reaches DateUtils.
        for (CalbolusRecord entity : this.dao.findInDateRangeUnordered(DateUtils.startOfDayMillis(date), DateUtils.endOfDayMillis(date), isTest)) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCategory(entity.getPlanCategory());
            entry.setIntensity(entity.getIntensity());
            entry.setDuration(entity.getDuration());
            entry.setDosage(entity.getDosage());
            entry.setInsulinType(entity.getInsulinType());
            entry.setType(entity.getPhaseII());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setDemoMode(entity.getIsDemo());
            entry.setDataSysId(entity.getDataSysId());
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Returns the DAO's CalbolusRecord list without mapping it to DiaryEntry.
     */
    public List<CalbolusRecord> getRawEntries(boolean demo) {
        return this.dao.findInsulinEntries(demo);
    }

    public void saveEntry(DiaryEntry diaryEntry) {
        CalbolusRecord entity = new CalbolusRecord();
        entity.setId(diaryEntry.getId());
        entity.setDate(diaryEntry.getDate());
        entity.setCarbs(diaryEntry.getCarbs());
        entity.setPlanCategory(diaryEntry.getCategory());
        entity.setIntensity(diaryEntry.getIntensity());
        entity.setDuration(diaryEntry.getDuration());
        entity.setDosage(diaryEntry.getDosage());
        entity.setInsulinType(diaryEntry.getInsulinType());
        // Reads getPhaseII from the entry, while the read methods fill the entry's type from the
        // record's phaseII.
        entity.setPhaseII(diaryEntry.getPhaseII());
        entity.setStatus(diaryEntry.getStatus());
        entity.setNote(diaryEntry.getNote());
        entity.setIsDemo(diaryEntry.getDemoMode());
        entity.setDataSysId(diaryEntry.getDataSysId());
        int entryId = diaryEntry.getId();
        DiaryDao diaryDao = this.dao;

        // An id of 0 marks a new entry.
        if (entryId != 0) {
            // Any nonzero id, including a negative one, is treated as an existing row and updated;
            // this method does not check beforehand that such a row exists.
            diaryDao.updateEntry(entity);
            return;
        }
        // Only id 0 reaches the insert, and the entity still carries that 0 as copied above.
        diaryDao.insertEntry(entity);
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    /**
     * Gives the same result as getEntriesByDate, with the arguments passed through in the same
     * order.
     */
    public List<DiaryEntry> loadEntries(Date date, boolean isTest) {
        return getEntriesByDate(date, isTest);
    }
}
