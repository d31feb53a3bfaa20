package app.demo;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.dao.DiaryDao;
import app.util.DateUtils;
import entity.CalbolusRecord;
import measurement.DiaryEntry;

public class EntryRepository {

    private DiaryDao dao;

    public EntryRepository(SQLiteDatabase database) {
        this.dao = new DiaryDao(database);
    }

    public int countEntries(DiaryEntry diaryEntry) {
        String x = DateUtils.formatMillis(diaryEntry.getDate());
        String y = DateUtils.formatMillis(diaryEntry.getDate());
        return this.dao.deleteByDateRange(x, y);
    }

    public List<DiaryEntry> getAllEntries(boolean isTest) {
        List<DiaryEntry> entries = new ArrayList<>();
        for (CalbolusRecord entity : this.dao.findPhaseIIEntries(isTest)) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCarbRatio(entity.getCarbRatio());
            entry.setGlucose(entity.getGlucose());
            entry.setTargetGlucose(entity.getTargetGlucose());
            entry.setCorrectionFactor(entity.getCorrectionFactor());
            entry.setActiveInsulin(entity.getActiveInsulin());
            entry.setBolus(entity.getBolus());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setMealTime(entity.getMealTime());
            entry.setPeriod(entity.getPeriod());
            entries.add(entry);
        }
        return entries;
    }

    public List<DiaryEntry> getEntriesInRange(boolean isTest, Date startDate, Date endDate) {
        String start = startDate == null ? "" : DateUtils.startOfDayMillis(startDate);
        String end = endDate != null ? DateUtils.endOfDayMillis(endDate) : "";
        List<DiaryEntry> entries = new ArrayList<>();
        for (CalbolusRecord entity : this.dao.findInDateRange(isTest, start, end)) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCarbRatio(entity.getCarbRatio());
            entry.setGlucose(entity.getGlucose());
            entry.setTargetGlucose(entity.getTargetGlucose());
            entry.setCorrectionFactor(entity.getCorrectionFactor());
            entry.setActiveInsulin(entity.getActiveInsulin());
            entry.setBolus(entity.getBolus());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setMealTime(entity.getMealTime());
            entry.setPeriod(entity.getPeriod());
            entries.add(entry);
        }
        return entries;
    }

    public DiaryEntry getEntryById(int id, boolean isTest) {
        CalbolusRecord entity = this.dao.findById(String.valueOf(id), isTest);
        if (entity != null) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCarbRatio(entity.getCarbRatio());
            entry.setGlucose(entity.getGlucose());
            entry.setTargetGlucose(entity.getTargetGlucose());
            entry.setCorrectionFactor(entity.getCorrectionFactor());
            entry.setActiveInsulin(entity.getActiveInsulin());
            entry.setBolus(entity.getBolus());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setMealTime(entity.getMealTime());
            entry.setPeriod(entity.getPeriod());
            return entry;
        }
        return null;
    }

    public List<DiaryEntry> getEntriesByDate(Date date, boolean isTest) {
        List<DiaryEntry> entries = new ArrayList<>();
        for (CalbolusRecord entity : this.dao.findInDateRangeUnordered(DateUtils.startOfDayMillis(date), DateUtils.endOfDayMillis(date), isTest)) {
            DiaryEntry entry = new DiaryEntry();
            entry.setId(entity.getId());
            entry.setDate(entity.getDate());
            entry.setCarbs(entity.getCarbs());
            entry.setCarbRatio(entity.getCarbRatio());
            entry.setGlucose(entity.getGlucose());
            entry.setTargetGlucose(entity.getTargetGlucose());
            entry.setCorrectionFactor(entity.getCorrectionFactor());
            entry.setActiveInsulin(entity.getActiveInsulin());
            entry.setBolus(entity.getBolus());
            entry.setStatus(entity.getStatus());
            entry.setNote(entity.getNote());
            entry.setMealTime(entity.getMealTime());
            entry.setPeriod(entity.getPeriod());
            entries.add(entry);
        }
        return entries;
    }

    public List<CalbolusRecord> getRawEntries(boolean demo) {
        return this.dao.findInsulinEntries(demo);
    }

    public void saveEntry(DiaryEntry diaryEntry) {
        CalbolusRecord entity = new CalbolusRecord();
        entity.setId(diaryEntry.getId());
        entity.setDate(diaryEntry.getDate());
        entity.setCarbs(diaryEntry.getCarbs());
        entity.setCarbRatio(diaryEntry.getCarbRatio());
        entity.setGlucose(diaryEntry.getGlucose());
        entity.setTargetGlucose(diaryEntry.getTargetGlucose());
        entity.setCorrectionFactor(diaryEntry.getCorrectionFactor());
        entity.setActiveInsulin(diaryEntry.getActiveInsulin());
        entity.setBolus(diaryEntry.getBolus());
        entity.setStatus(diaryEntry.getStatus());
        entity.setNote(diaryEntry.getNote());
        entity.setMealTime(diaryEntry.getMealTime());
        entity.setPeriod(diaryEntry.getPeriod());
        int entryId = diaryEntry.getId();
        DiaryDao diaryDao = this.dao;

        // An id of 0 marks a new entry.
        if (entryId != 0) {
            diaryDao.updateEntry(entity);
            return;
        }
        diaryDao.insertEntry(entity);
    }
}
