/*
 * Reads and writes meter profiles kept in one of two tables, chosen by the demo flag given at
 * construction. findByMac and countByMac build their SQL against that same table choice. Inserts
 * and updates go through BaseDao, which uses that table as tableName. clearProfiles takes its own
 * flag, so it can empty either table whatever the instance's flag.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.MeterInfo;

public class MeterProfileDao extends BaseDao{

    /**
     * Fixed for the life of the instance and matches the table passed to the base class. The
     * queries pick their table from this flag rather than from tableName.
     */
    private boolean demo;

    public MeterProfileDao(SQLiteDatabase database, boolean demo){
        super(database, demo == true ? "demo_meter_profile" : "meter_profile");
        this.demo = demo;
    }

    public void clearProfiles(boolean demo){
        clearTable(demo == true ? "demo_meter_profile" : "meter_profile");
    }

    /**
     * With a MAC, returns the first matching row. With a null or empty MAC the filter is dropped,
     * and moveToLast takes the final row of an unordered table scan. Returns null when no row is
     * found.
     */
    public MeterInfo findByMac(String mac){
        List<String> params = new ArrayList();

        List<String> cols = new ArrayList<>();
        cols.add("_id");
        cols.add("device_id");
        cols.add("device_mac");
        cols.add("device_type");
        cols.add("last_import");

        String c = joinColumns(cols);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" SELECT " + c);
        queryBuilder.append(" FROM " + (demo == true ? "demo_meter_profile" : "meter_profile"));
        queryBuilder.append(" WHERE 1 = 1 ");

        if (!TextUtils.isEmpty(mac)) {
            queryBuilder.append(" AND device_mac = ? ");
            params.add(mac);
        }

        Cursor cursor = rawQuery(queryBuilder.toString(), params);
        // without a MAC the most recently stored profile is used
        if (!TextUtils.isEmpty(mac)){
            cursor.moveToFirst();
        }else{
            cursor.moveToLast();
        }

        MeterInfo profile = null;
        // The count is checked instead of the result of the move, because both moves fail only on
        // an empty cursor.
        if (cursor.getCount() > 0) {
            profile = new MeterInfo();
            profile.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            profile.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
            profile.setDeviceMac(cursor.getString(cursor.getColumnIndexOrThrow("device_mac")));
            profile.setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
            profile.setLastImport(cursor.getBlob(cursor.getColumnIndexOrThrow("last_import")));
        }
        cursor.close();

        return profile;
    }

    /**
     * A COUNT query without GROUP BY always returns one row. The result is therefore the number of
     * rows with that MAC, or of the whole table when mac is empty.
     */
    public int countByMac(String mac){
        List<String> params = new ArrayList();

        List<String> cols = new ArrayList<>();
        cols.add(" COUNT(*) AS _count");

        String c = joinColumns(cols);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" SELECT " + c);
        queryBuilder.append(" FROM " + (demo == true ? "demo_meter_profile" : "meter_profile"));
        queryBuilder.append(" WHERE 1 = 1 ");

        if (!TextUtils.isEmpty(mac)) {
            queryBuilder.append(" AND device_mac = ? ");
            params.add(mac);
        }

        Cursor cursor = rawQuery(queryBuilder.toString(), params);
        cursor.moveToFirst();

        int count = 0;
        if (cursor.getCount() > 0) {
            count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        }
        cursor.close();

        return count;
    }

    /**
     * Does not look for an existing row with the same MAC before inserting, so each call adds a
     * row.
     */
    public void insertEntry(MeterInfo profile){

        Map<String, Object> map = new HashMap<>();

        map.put("device_id", profile.getDeviceId());
        map.put("device_mac", profile.getDeviceMac());
        map.put("device_type", profile.getDeviceType());
        map.put("last_import", profile.getLastImport());


        insertRow(map);
    }

    /**
     * Rewrites only last_import. The device id, MAC and type keep their inserted values.
     */
    public void updateEntry(MeterInfo profile){
        Map<String, Object> map = new HashMap<>();
        map.put("last_import", profile.getLastImport());

        Map<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(profile.getId()));

        updateRows(map, where);
    }
}
