/*
 * Reads and writes rows of the diary table as CalbolusRecord objects. Every query selects the
 * columns from diaryColumns, restricts rows to phaseii = 1 and matches isdemo against "1" or "0".
 * Each query then hands its cursor to readEntries, which maps each row and closes the cursor.
 * Writes go through the BaseDao helpers: inserts and updates build a column map from the record's
 * getters, and the status methods change only rec_status and data_sys_id for rows chosen by _id or
 * by data_sys_id.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.CalbolusRecord;

public class DiaryDao extends BaseDao {
    public DiaryDao(SQLiteDatabase database){
        super(database, "diary");
    }

    /**
     * This list sets the SELECT list, but readEntries looks columns up by name, so the order here
     * does not affect mapping. A column added here reaches the record only if readEntries also
     * reads it.
     */
    private List<String> diaryColumns(){
        List<String> cols = new ArrayList<>();
        cols.add("_id");
        cols.add("diary_date");
        cols.add("phaseii");
        cols.add("plan_category");
        cols.add("Carbs");
        cols.add("intensity");
        cols.add("duration");
        cols.add("dosage");
        cols.add("insulin_type");
        cols.add("rec_status");
        cols.add("data_sys_id");
        cols.add( "note");
        cols.add("isdemo");

        return cols;
    }

    /**
     * Consumes the cursor to its end and then closes it, so callers must not use the cursor
     * afterwards. A query with no rows yields an empty list rather than null.
     */
    private List<CalbolusRecord> readEntries(Cursor cursor){
        List<CalbolusRecord> entries = new ArrayList<>();
        while (cursor.moveToNext()) {
            CalbolusRecord d = new CalbolusRecord();
            d.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            d.setDiaryDate(cursor.getLong(cursor.getColumnIndexOrThrow("diary_date")));
            d.setPhaseII(cursor.getInt(cursor.getColumnIndexOrThrow("phaseii")));
            d.setPlanCategory(cursor.getInt(cursor.getColumnIndexOrThrow("plan_category")));
            d.setCarbs(cursor.getString(cursor.getColumnIndexOrThrow("Carbs")));
            d.setIntensity(cursor.getInt(cursor.getColumnIndexOrThrow("intensity")));
            d.setDuration(cursor.getString(cursor.getColumnIndexOrThrow("duration")));
            d.setDosage(cursor.getString(cursor.getColumnIndexOrThrow("dosage")));
            d.setInsulinType(cursor.getInt(cursor.getColumnIndexOrThrow("insulin_type")));
            d.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            d.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            d.setNote( cursor.getString(cursor.getColumnIndexOrThrow("note")));
            d.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

            entries.add(d);
        }

        cursor.close();

        return entries;
    }

    /**
     * Deletes every row whose isdemo equals the flag as "1" or "0", whatever its phaseii or date.
     */
    public void deleteByDemoFlag(boolean isdemo){
        Map<String, String> where = new HashMap<String, String>();
        where.put("isdemo", isdemo == true ? "1" : "0");
        deleteMatching(where);
    }

    /**
     * A bound is added only when its argument is non-empty, so a null or empty start or end leaves
     * that side open, and with both empty every row is deleted. Returns the number of deleted
     * rows.
     */
    public int deleteByDateRange(String start, String end){

        StringBuilder whereBuilder = new StringBuilder();
        // one bind argument per placeholder actually appended
        List<String> whereParams = new ArrayList<>();

        whereBuilder.append(" 1 = 1 ");

        if (!TextUtils.isEmpty(start)){
            whereBuilder.append(" AND diary_date >= ? ");
            whereParams.add(start);
        }

        if (!TextUtils.isEmpty(end)){
            whereBuilder.append(" AND diary_date <= ? ");
            whereParams.add(end);
        }

        return deleteWhere(whereBuilder.toString(), whereParams.toArray(new String[0]));
    }

    /**
     * Returns phase II entries of the demo or live set, newest diary_date first.
     */
    public List<CalbolusRecord> findPhaseIIEntries(boolean isdemo) {
        List<String> params = new ArrayList<>();

        String cols = joinColumns(diaryColumns());

        StringBuilder query = new StringBuilder()
                .append(" SELECT " + cols)
                .append(" FROM " + tableName)
                .append(" WHERE 1 = 1 ")
                .append(" AND phaseii = 1 ")
                .append(" AND isdemo = ? ");
        params.add(isdemo == true ? "1" : "0");

        query.append(" ORDER BY diary_date DESC ");

        Cursor cursor = rawQuery(query.toString(), params);
        List<CalbolusRecord> entries = readEntries(cursor);

        return entries;

    }

    /**
     * Applies the same filters as findPhaseIIEntries plus optional inclusive diary_date bounds.
     * Placeholders are appended in the order start, end, isdemo, which is the order params are
     * added. For example, start "100", an empty end and isdemo true produce two placeholders bound
     * to ["100", "1"].
     */
    public List<CalbolusRecord> findInDateRange(boolean isdemo, String start, String end) {
        List<String> params = new ArrayList<>();
        String cols = joinColumns(diaryColumns());
        StringBuilder query = new StringBuilder();
        query.append(" SELECT " + cols);
        query.append(" FROM " + tableName);
        query.append(" WHERE 1 = 1 ");

        query.append(" AND phaseii = 1 ");

        if (!TextUtils.isEmpty(start)) {
            query.append(" AND diary_date >= ? ");
            params.add(start);
        }

        if (!TextUtils.isEmpty(end)) {
            query.append(" AND diary_date <= ? ");
            params.add(end);
        }

        query.append(" AND isdemo = ? ");
        params.add(isdemo == true ? "1" : "0");

        query.append(" ORDER BY diary_date DESC ");

        Cursor cursor = rawQuery(query.toString(), params);
        List<CalbolusRecord> entries = readEntries(cursor);
        return entries;
    }

    /**
     * Applies the same filters as findInDateRange but has no ORDER BY, so rows come back in
     * whatever order SQLite returns. The argument order also differs: isdemo comes last here.
     */
    public List<CalbolusRecord> findInDateRangeUnordered(String start, String end, boolean isdemo) {
        List<String> params = new ArrayList<>();
        String cols = joinColumns(diaryColumns());
        StringBuilder query = new StringBuilder();
        query.append(" SELECT " + cols);
        query.append(" FROM " + tableName);
        query.append(" WHERE 1 = 1 ");
        query.append(" AND phaseii = 1 ");

        if (!TextUtils.isEmpty(start)){
            query.append(" AND diary_date >= ? ");
            params.add(start);
        }

        if (!TextUtils.isEmpty(end)){
            query.append(" AND diary_date <= ? ");
            params.add(end);
        }

        query.append(" AND isdemo = ? ");
        params.add(isdemo == true ? "1" : "0");

        Cursor cursor = rawQuery(query.toString(), params);
        List<CalbolusRecord> entries = readEntries(cursor);
        return entries;
    }

    /**
     * When _id is null or empty, the id filter is dropped and the first matching phase II row of
     * the set is returned instead of a specific row. Returns null when no row matches.
     */
    public CalbolusRecord findById(String _id, boolean isdemo) {

        List<String> params = new ArrayList<>();
        String cols = joinColumns(diaryColumns());
        StringBuilder query = new StringBuilder();
        query.append(" SELECT " + cols);
        query.append(" FROM " + tableName);
        query.append(" WHERE 1 = 1 ");

        query.append(" AND phaseii = 1 ");

        if (!TextUtils.isEmpty(_id)){
            query.append(" AND _id = ? ");
            params.add(_id);
        }

        query.append(" AND isdemo = ? ");
        params.add(isdemo == true ? "1" : "0");

        Cursor cursor = rawQuery(query.toString(), params);
        List<CalbolusRecord> entries = readEntries(cursor);
        return entries.size() > 0 ? entries.get(0) : null;
    }

    /**
     * Keeps only rows whose insulin_type is 0 or 1. That condition has no placeholder, so params
     * still holds only the isdemo value.
     */
    public List<CalbolusRecord> findInsulinEntries(boolean isdemo) {
        List<String> params = new ArrayList<>();
        String cols = joinColumns(diaryColumns());
        StringBuilder query = new StringBuilder()
                .append(" SELECT " + cols)
                .append(" FROM " + tableName)
                .append(" WHERE 1 = 1 ")
                .append(" AND phaseii = 1 ")
                .append(" AND isdemo = ? ");
        params.add(isdemo == true ? "1" : "0");

        query.append(" AND (insulin_type = 1  or insulin_type=0)");

        query.append(" ORDER BY diary_date DESC ");
        Cursor cursor = rawQuery(query.toString(), params);
        List<CalbolusRecord> entries = readEntries(cursor);
        return entries;
    }

    /**
     * Selects unordered rows whose rec_status is 0 or 2. markUploaded sets the status to 1, which
     * removes a row from this result.
     */
    public List<CalbolusRecord> findActiveEntries(boolean isdemo) {

        List<String> params = new ArrayList<>();
        String cols = joinColumns(diaryColumns());
        StringBuilder query = new StringBuilder()
                .append(" SELECT " + cols)
                .append(" FROM " + tableName)
                .append(" WHERE 1 = 1 ")
                .append(" AND phaseii = 1 ")
                .append(" AND (diary.rec_status == 0 OR diary.rec_status == 2 )")
                .append(" AND isdemo = ? ");
        params.add(isdemo == true ? "1" : "0");

        Cursor cursor = rawQuery(query.toString(), params);
        List<CalbolusRecord> entries = readEntries(cursor);
        return entries;

    }

    /**
     * _id is left out of the map, so SQLite assigns it. The generated id is not written back to
     * the entry, and an insert failure propagates to the caller as an exception.
     */
    public void insertEntry(CalbolusRecord entry){
        Map<String, Object> map = new HashMap<>();

        map.put("diary_date", entry.getDiaryDate());
        map.put("phaseii", entry.getPhaseII());
        map.put("plan_category", entry.getPlanCategory());
        map.put("Carbs", entry.getCarbs());
        map.put("intensity", entry.getIntensity());
        map.put("duration", entry.getDuration());
        map.put("dosage", entry.getDosage());
        map.put("insulin_type", entry.getInsulinType());
        map.put("rec_status", entry.getRecStatus());
        map.put("data_sys_id", entry.getDataSysId());
        map.put("note", entry.getNote());
        map.put("isdemo", entry.getIsDemo());

        insertRow(map);
    }

    /**
     * Overwrites every mapped column of the row whose _id equals the record's id. If no row has
     * that id, nothing changes and no error is raised.
     */
    public void updateEntry(CalbolusRecord entry){
        Map<String, Object> map = new HashMap<>();

        map.put("diary_date", entry.getDiaryDate());
        map.put("phaseii", entry.getPhaseII());
        map.put("plan_category", entry.getPlanCategory());
        map.put("Carbs", entry.getCarbs());
        map.put("intensity", entry.getIntensity());
        map.put("duration", entry.getDuration());
        map.put("dosage", entry.getDosage());
        map.put("insulin_type", entry.getInsulinType());
        map.put("rec_status", entry.getRecStatus());
        map.put("data_sys_id", entry.getDataSysId());
        map.put("note", entry.getNote());
        map.put("isdemo", entry.getIsDemo());

        Map<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(entry.getId()));

        updateRows(map, where);
    }


    /**
     * Sets rec_status to 1 and stores the given data_sys_id on the single row with that _id.
     */
    public void markUploaded(int _id, String dataSysId) {
        Map<String, Object> map = new HashMap<>();
        map.put("rec_status", 1);
        map.put("data_sys_id", dataSysId);

        Map<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(_id));

        updateRows(map, where);
    }

    /**
     * Works like markUploaded but with a status chosen by the caller. Statuses 0 and 2 keep the
     * row in findActiveEntries.
     */
    public void updateStatus(int _id, String dataSysId, int status) {
        Map<String, Object> map = new HashMap<>();
        map.put("rec_status", status);
        map.put("data_sys_id", dataSysId);

        Map<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(_id));

        updateRows(map, where);
    }

    /**
     * Matches by data_sys_id instead of _id, so every row sharing that value is set to status 1.
     * The data_sys_id column itself is not changed.
     */
    public void markUploadedBySysId(String dataSysId) {
        Map<String, Object> map = new HashMap<>();
        map.put("rec_status", 1);
        Map<String, String> map2 = new HashMap<>();
        map2.put("data_sys_id", dataSysId);

        updateRows(map, map2);
    }
}
