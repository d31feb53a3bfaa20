/*
 * Reads and writes rows of the SQLite table medical_record through the helpers it inherits from
 * BaseDao: rawQuery, insertRow, updateRows, deleteMatching and joinColumns. Each query builds its
 * SELECT from "WHERE 1 = 1" plus appended AND clauses, binds values as ? arguments, and always
 * restricts by isdemo; most also skip rows whose rec_deleted is 1. Results become RecordEntity or
 * MeterDataRecord objects. The joined path instead runs queryJoinedRows, then readRows reshapes
 * the rows, filterRows prunes them and convertRows turns them into HealthEntry objects. Several
 * readers carry the value_1 of an earlier row forward onto later type-91 rows, so scan order
 * changes results. The public historyRecords list is shared state that getRecordsCached fills and
 * that getRecordsCached and getRecord answer demo lookups from.
 */
package app.dao;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model.MeasureMethod;
import app.measure.MeasureType;
import app.model.RecordSource;
import app.entity.RecordEntity;
import app.medical.HbCalculationMode;
import app.medical.PrimaryFlag;
import app.interchange.model.HealthEntry;
import app.interchange.model.MeterDataRecord;
import app.demo.RecordRepository;
import app.util.GlucoseUtils;

public class MedicalRecordDao extends BaseDao {
    /**
     * Cache of demo records. In this class only getRecordsCached reassigns it, and only for a demo
     * call with no type filter. Once it is non-empty, demo calls to getRecordsCached and getRecord
     * read from it and never query again, so they keep returning this snapshot until the list
     * becomes empty.
     */
    public List<RecordEntity> historyRecords = new ArrayList<>();

    private RecordEntity tmpRecord= new RecordEntity();

    /**
     * Passes the table name to BaseDao, whose insert, update and delete helpers are used for every
     * write in this class.
     */
    public MedicalRecordDao(SQLiteDatabase db) {
        super(db, "medical_record");
    }

    /**
     * Maps the 23-slot arrays laid out by readRows onto HealthEntry objects. Slots 12, 14, 15 and
     * 18 to 21 are read into the arrays but not copied here. The casts must match what readRows
     * stores: slots 3 to 5 are Double (narrowed to float here), slots 6 to 8, 11 and 16 are
     * Integer, and slot 22 is a Float that is -1 unless readRows computed a value for it.
     */
    private List<HealthEntry> convertRows(List<Object[]> rows) {
        List<HealthEntry> result = new ArrayList<>();
        for (Object[] row : rows) {
            HealthEntry item = new HealthEntry();
            item.setId((Integer) row[0]);
            item.setType((Integer) row[1]);
            item.setDatetime((Long) row[2]);
            item.setValue1(((Double) row[3]).floatValue());
            item.setValue2(((Double) row[4]).floatValue());
            item.setValue3(((Double) row[5]).floatValue());
            item.setValue4((Integer) row[6]);
            item.setValue5((Integer) row[7]);
            item.setMeasureSlot((Integer) row[8]);
            item.setDeviceType((String) row[9]);
            item.setDeviceId((String) row[10]);
            item.setRecStatus((Integer) row[11]);
            item.setDataSysId((String) row[13]);
            item.setExtensionId((Integer) row[16]);
            item.setContent((String) row[17]);
            item.setValue1Backup((Float) row[22]);
            result.add(item);
        }
        return result;
    }

    /**
     * Lists every column of medical_record for the plain SELECTs. Readers look columns up by name
     * with getColumnIndexOrThrow, so the order here does not matter. A name missing from this list
     * makes those lookups throw IllegalArgumentException.
     */
    private List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        names.add("_id");
        names.add("m_type");
        names.add("m_datetime");
        names.add("value_1");
        names.add("value_2");
        names.add("value_3");
        names.add("value_4");
        names.add("value_5");
        names.add("value_6");
        names.add("value_7");
        names.add("value_8");
        names.add("measure_slot");
        names.add("meter_profile_id");
        names.add("raw_data");
        names.add("rec_status");
        names.add("rec_status2");
        names.add("data_sys_id");
        names.add("gid");
        names.add("pid");
        names.add("isdemo");
        names.add("extension_id");
        names.add("content");
        names.add("type1");
        names.add("type2");
        names.add("rec_deleted");
        names.add("value_1_backup");
        return names;
    }

    /**
     * Table-qualified columns for the LEFT JOIN in queryJoinedRows. device_type and device_id come
     * from the profile table chosen by demo, and they are null for records without a matching
     * profile. readRows looks each column up by its bare name, such as "_id", so every entry here
     * must reach the cursor under that name. value_1_backup is not selected on this path.
     */
    private List<String> getJoinColumnNames(boolean demo) {
        List<String> names = new ArrayList<>();
        names.add("medical_record._id");
        names.add("medical_record.m_type");
        names.add("medical_record.m_datetime");
        names.add("medical_record.value_1");
        names.add("medical_record.value_2");
        names.add("medical_record.value_3");
        names.add("medical_record.value_4");
        names.add("medical_record.value_5");
        names.add("medical_record.measure_slot");
        names.add((demo ? "demo_meter_profile" : "meter_profile") + "." + "device_type");
        names.add((demo ? "demo_meter_profile" : "meter_profile") + "." + "device_id");
        names.add("medical_record.rec_status");
        names.add("medical_record.rec_status2");
        names.add("medical_record.rec_deleted");
        names.add("medical_record.data_sys_id");
        names.add("medical_record.gid");
        names.add("medical_record.pid");
        names.add("medical_record.extension_id");
        names.add("medical_record.content");
        names.add("medical_record.value_6");
        names.add("medical_record.value_7");
        names.add("medical_record.value_8");
        names.add("medical_record.type2");
        return names;
    }

    /**
     * The first pass copies each cursor row into a 23-slot array. Slot 0 holds _id, 1 m_type, 2
     * m_datetime, 3 to 5 value_1 to value_3, 6 and 7 value_4 and value_5, 8 measure_slot, 9 and 10
     * the device fields, 11 and 12 the two statuses, 13 data_sys_id, 14 and 15 gid and pid, 16
     * extension_id, 17 content, 18 to 20 value_6 to value_8, and 21 type2. Slot 22 starts at -1 as
     * the "not computed" marker. The second pass then merges and removes HEMATOCRIT-type rows in
     * place.
     */
    private List<Object[]> readRows(Cursor cursor) {
        List<Object[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            Object[] row = new Object[23];
            cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted"));
            row[0] = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            row[1] = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            row[2] = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            row[3] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            row[4] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            row[5] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            row[6] = cursor.getInt(cursor.getColumnIndexOrThrow("value_4"));
            row[7] = cursor.getInt(cursor.getColumnIndexOrThrow("value_5"));
            row[8] = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            row[9] = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
            row[10] = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            Log.e("0911","Status="+cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            row[11] = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            row[12] = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
            row[13] = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            row[14] = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            row[15] = cursor.getString(cursor.getColumnIndexOrThrow("pid"));
            row[16] = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
            row[17] = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            row[18] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_6"));
            row[19] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_7"));
            row[20] = cursor.getInt(cursor.getColumnIndexOrThrow("value_8"));
            row[21] = cursor.getInt(cursor.getColumnIndexOrThrow("type2"));
            row[22] = Float.valueOf("-1");
            rows.add(row);
        }
        // The cursor is closed here once all rows are copied, so the caller's cursor must not be
        // used again after this call.
        cursor.close();

        for (int i = 0; i< rows.size(); i++){
            Object[] objectDatas =  rows.get(i);

            int m_type = Integer.valueOf(objectDatas[1].toString());
            double value_1 = Double.valueOf(objectDatas[3].toString());
        }

        // Only rows whose m_type is MeasureType.HEMATOCRIT's code are rewritten. The list shrinks
        // while it is indexed, so each removal at i is followed by i-- so that the loop's i++
        // lands on the row that shifted into i. The previous and next neighbours follow the _id
        // DESC order that queryJoinedRows supplies.
        for (int i = 0; i< rows.size(); i++) {
            Object[] objectDatas = rows.get(i);
            // Slot 7 holds an Integer, so going through toString and Double gives the same number;
            // for example 1 becomes "1", then 1.0, then 1.
            int value_5 = (int) Double.valueOf(objectDatas[7].toString()).doubleValue();

            int m_type = Integer.valueOf(objectDatas[1].toString()).intValue();
            if (m_type == MeasureType.HEMATOCRIT.getCode()){
                boolean isPrimary = false;
                if ((int)value_5 == PrimaryFlag.isPrimary.getValue()){
                    // If 65535 is the first row, for example in [A(65535, primary), B, C] at i =
                    // 0, A and B are removed, which leaves [C]. i becomes -1 and the next pass
                    // handles C at index 0. The size check keeps a 65535 row at the end of the
                    // list from removing past the end.
                    if (Double.valueOf(objectDatas[3].toString()) == 65535){
                        // drop the invalid primary record together with the one following it
                        rows.remove(i);
                        if (i < rows.size()) {
                            rows.remove(i);
                        }
                        i--;
                        continue;
                    }
                    isPrimary =true;
                }
                // The time used to pair with the following HB row depends on the row: a primary
                // row uses its own m_datetime, and a non-primary row uses the m_datetime of the
                // row before it. At index 0 the non-primary case keeps dateTime at 0 and
                // preObjectDatas at null.
                Object[] preObjectDatas = null;
                long dateTime=0;
                if (!isPrimary){

                    if (i-1 >=0){
                         preObjectDatas =  rows.get(i-1);
                        dateTime = Long.valueOf(preObjectDatas[2].toString());
                    }
                }else{
                    dateTime =    Long.valueOf(objectDatas[2].toString());
                }
                // Look-ahead step. When the next row is HB, its value_5 equals NEEDCalculateHB,
                // its m_datetime equals dateTime, and its value_1 text (commas turned into dots)
                // is not the literal below, slot 22 of this row receives scaleBy0_34Floor(value_1)
                // * 10 as a Float. The cast applies before the multiply, so the product is a
                // float.
                if (i+1 < rows.size()) {
                    Object[] nextObjectDatas = rows.get(i + 1);
                    if ((int)(Integer.valueOf(nextObjectDatas[1].toString())) == MeasureType.HB.getCode()){

                        if (Float.valueOf(nextObjectDatas[7].toString()).floatValue() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                            long dataTime2 = Long.valueOf(nextObjectDatas[2].toString());

                            if (dataTime2 == dateTime) {
                                String value = nextObjectDatas[3].toString();
                                if (!value.replace(",", ".").equals("222819.0")) {
                                    objectDatas[22] = (float) GlucoseUtils.scaleBy0_34Floor((Double) objectDatas[3]) * 10;
                                }
                            }
                        }

                    }
                }
                // A non-primary row passes its value back to the row before it. When slot 20
                // (value_8) is not RecordSource.Invalid, that row's value_5 becomes this value_1
                // truncated to int, for example 41.7 becomes 41, and its slot 22 gets the scaled
                // value. Otherwise its value_5 becomes 0. These must stay Integer and Float
                // because convertRows casts them.
                if (preObjectDatas != null){
                    if (!isPrimary){
                        if (Float.valueOf(objectDatas[20].toString()).intValue() != RecordSource.Invalid.getCode()){
                            preObjectDatas[7] = Float.valueOf(objectDatas[3].toString()).intValue();
                            preObjectDatas[22] = (float) GlucoseUtils.scaleBy0_34Floor((Double) objectDatas[3]) * 10;
                            // The array was already changed in place, so this set stores the same
                            // object back at i - 1.
                            rows.set(i - 1, preObjectDatas);
                        }else{
                            preObjectDatas[7] =0;
                        }
                    }

                }

                // After its value has been moved onto the row before it, the non-primary row is
                // removed. The i-- makes the next pass examine the row that moved into its index.
                if (!isPrimary){
                    rows.remove(i);
                    i--;
                }

                // Slot 22 of the current row is set by the look-ahead above, and then the
                // following HB row is removed. After a non-primary removal with i--, i + 1 again
                // points at that HB row. The look-ahead's size check keeps the index in range.
                if (Float.valueOf(objectDatas[22].toString()).floatValue()!=-1){
                    rows.remove(i+1);
                }
            }
        }

        return rows;
    }

    /**
     * Removes rows in two cases: a non-BG row whose value_4 equals the QC method code, or a row
     * with rec_status 2 and a null data_sys_id. It works on the arrays after readRows has reshaped
     * them, so any value_5 or slot 22 changes are already in place. It removes through the
     * iterator, which avoids a ConcurrentModificationException.
     */
    private List<Object[]> filterRows(List<Object[]> rows) {
        Iterator<Object[]> iterator = rows.iterator();
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            int m_type = (Integer) row[1];
            int value_4 = (Integer) row[6];
            int rec_status = (Integer) row[11];
            String data_sys_id = (String) row[13];

            boolean remove = false;
            if (m_type != MeasureType.BG.getCode() && value_4 == MeasureMethod.QC.getCode()) {
                remove = true;
            }
            if (rec_status == 2 && data_sys_id == null) {
                remove = true;
            }

            if (remove) {
                iterator.remove();
            }
        }
        return rows;
    }

    /**
     * Entry point for the joined path: it runs the query, reshaping and filtering in
     * queryJoinedRows, then converts the rows to HealthEntry.
     */
    public List<HealthEntry> getResults(boolean demo) {
        List<Object[]> rows = queryJoinedRows(demo);
        return convertRows(rows);
    }

    /**
     * Returns the _id of the first row with exactly this m_type and m_datetime, in the chosen demo
     * set and not deleted, whose value_1 to value_3 are each within 0.0001 of v1 to v3. It returns
     * 0 when type is empty or no row matches. For example, a stored 5.6 matches a v1 of 5.60005
     * but not 5.6002. When type is the BG code, rows with value_4 = 3 are also excluded.
     */
    public int findIdByValues(String type, boolean demo, double v1, double v2, double v3, long time) {
        if (TextUtils.isEmpty(type)){
            return 0;
        }
        int recordId = 0;
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        //列の連結文字列
        String columnss = joinColumns(names);
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columnss);
        builder.append(" FROM medical_record");

        builder.append(" WHERE 1 = 1 ");

        builder.append(" AND isdemo = ? ");
        args.add(demo ? "1" : "0");

        if (!TextUtils.isEmpty(type)) {
            if (type.equals(String.valueOf(MeasureType.BG.getCode()))) {
                builder.append(" AND value_4 != 3 ");
            }
        }

        builder.append(" AND rec_deleted != 1 ");

        builder.append(" AND m_type = ? ");
        if (!TextUtils.isEmpty(type)) {
            args.add(type);
        }

        builder.append(" AND m_datetime = ? ");
        args.add(String.valueOf(time));

        builder.append(" ORDER BY m_datetime DESC ");

        Log.e("0921", "sql =" + builder);
        Cursor cursor = rawQuery(builder.toString(), args);
        while (cursor.moveToNext()) {
            String str_VALUE1 = String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            double DB_VALUE_1 = Double.valueOf(str_VALUE1);

            String str_VALUE2 = String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            double DB_VALUE_2 = Double.valueOf(str_VALUE2);

            String str_VALUE3 = String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            double DB_VALUE_3 = Double.valueOf(str_VALUE3);

            // The tolerance bounds are inclusive on both sides, and the loop stops at the first
            // row that matches.
            if (v1 <= DB_VALUE_1 + 0.0001 &&  v1 >= DB_VALUE_1 - 0.0001  &&
                    v2 <= DB_VALUE_2 + 0.0001 &&  v2 >= DB_VALUE_2 - 0.0001  &&
                    v3 <= DB_VALUE_3 + 0.0001 &&  v3 >= DB_VALUE_3 - 0.0001){
                recordId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                break;
            }
        }
        cursor.close();
        return recordId;
    }

    /**
     * Counts demo rows with m_type 96, including rows with rec_deleted = 1 because no deletion
     * filter is added. A COUNT query always returns one row, so moveToFirst followed by getInt is
     * enough.
     */
    public int countDemoRecords() {
        List<String> args = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT COUNT(*) AS _count");
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add("1");

        sb.append(" AND m_type = ? ");
        args.add("96");

        Cursor c = rawQuery(sb.toString(), args);
        c.moveToFirst();
        int _count = c.getInt(c.getColumnIndexOrThrow("_count"));
        c.close();
        return _count;
    }

    /**
     * Writes every column except _id and value_1_backup. value_8 is taken from the entity's source
     * code, so a null getSource() throws NullPointerException before anything is inserted.
     */
    public void insertRecord(RecordEntity data) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("m_type", data.getType());
        map.put("m_datetime", data.getDatetime());
        map.put("value_1", data.getValue1());
        map.put("value_2", data.getValue2());
        map.put("value_3", data.getValue3());

        map.put("value_4", data.getValue4());
        map.put("value_5", data.getValue5());
        map.put("value_6", data.getValue6());
        map.put("value_7", data.getValue7());
        map.put("value_8", data.getSource().getCode());

        map.put("measure_slot", data.getMeasureSlot());
        map.put("meter_profile_id", data.getMeterProfileId());
        map.put("raw_data", data.getRawData());
        map.put("rec_status", data.getRecStatus());
        map.put("rec_status2", data.getRecStatus2());

        map.put("data_sys_id", data.getDataSysId());
        map.put("gid", data.getGid());
        map.put("pid", data.getPid());
        map.put("isdemo", data.getIsDemo());
        map.put("extension_id", data.getExtensionId());

        map.put("content", data.getContent());
        map.put("type1", data.getType1());
        map.put("type2", data.getType2());
        map.put("rec_deleted", data.getRecDeleted());
        insertRow(map);
    }

    /**
     * Inserts the whole list in one transaction. If any insertRecord call throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every row from this call.
     * An empty list commits nothing.
     */
    public void insertAll(List<RecordEntity> models) {
        try {
            database.beginTransaction();
            for (RecordEntity data : models) {
                insertRecord(data);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores a meter reading given as strings. m_datetime is parsed from the "yyyy/MM/dd HH:mm:ss"
     * pattern, and a parse failure prints the trace and stores 0. Status and rec_status2 start at
     * 1, meter_profile_id and extension_id at 0, and gid, pid and content empty. type1 and type2
     * both copy the meter type string.
     */
    public void insertMeasurement(MeterDataRecord meterDataRecord, int isDemo, Activity activity){
        HashMap<String, Object> map = new HashMap<>();
        map.put("m_type", meterDataRecord.getMeterType());

        // No Locale or TimeZone is given, so parsing uses the device defaults. queryEntries
        // formats with the same pattern and defaults, so a value written and read on the same
        // device comes back as the same text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date d = null;
        long date_long =0;
        try {
            d = sdf.parse(meterDataRecord.getDatetime());

            date_long = d.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        map.put("m_datetime", date_long);
        map.put("value_1", meterDataRecord.getValue1());
        map.put("value_2", meterDataRecord.getValue2());
        map.put("value_3", meterDataRecord.getValue3());
        // For meter type "1", value_4 is left out of the map entirely; every other type writes an
        // empty string into it.
        if (!meterDataRecord.getMeterType().equals("1")) {
            map.put("value_4","");
        }
        // value_5 keeps the reading's value only for types "91" and "90"; every other type stores
        // an empty string.
        if (meterDataRecord.getMeterType().equals("91") ||meterDataRecord.getMeterType().equals("90") ) {
            map.put("value_5", meterDataRecord.getValue5());
            Log.e("0911","MedicalRecordTable.VALUE_5="+meterDataRecord.getValue5());

        }else {
            map.put("value_5","");
        }
        map.put("measure_slot", meterDataRecord.getMeasureSlot());
        map.put("meter_profile_id", 0);
        map.put("raw_data", meterDataRecord.getRawData());
        map.put("rec_status", 1);
        map.put("rec_status2", 1);

        map.put("data_sys_id", meterDataRecord.getDataSysId());
        map.put("gid", "");
        map.put("pid", "");
        map.put("isdemo", isDemo);
        map.put("extension_id", 0);

        map.put("content", "");
        map.put("type1", meterDataRecord.getMeterType());
        map.put("type2", meterDataRecord.getMeterType());
        map.put("rec_deleted", 0);
        insertRow(map);
    }

    /**
     * Matches by _id alone, so it applies whether the row is a demo row or not.
     */
    public void updateValue1(int id, int value) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("value_1", value);
        HashMap<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(id));
        updateRows(values, selected);
    }

    /**
     * Turns the RecordRepository flag into the stored PrimaryFlag value in value_5. For any other
     * selection, such as null, values stays empty when it is passed to updateRows.
     */
    public void updatePrimary(int recodeId, RecordRepository.PrimaryFlag selection) {
        HashMap<String, Object> values = new HashMap<>();
        if (selection == RecordRepository.PrimaryFlag.notPrimary) {
            values.put("value_5", PrimaryFlag.notPrimary.getValue());
        } else if (selection == RecordRepository.PrimaryFlag.isPrimary) {
            values.put("value_5", PrimaryFlag.isPrimary.getValue());
        }

        HashMap<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(recodeId));
        updateRows(values, selected);
    }

    /**
     * Matches both _id and isdemo, so a row with the right id in the other demo set is left
     * unchanged.
     */
    public void updateContent(RecordEntity data, boolean demo) {
        Map<String, Object> values = new HashMap<>();
        values.put("content", data.getContent());

        Map<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(data.getId()));
        selected.put("isdemo", demo ? "1" : "0");

        updateRows(values, selected);
    }

    /**
     * Soft delete: it sets rec_deleted to 1 and leaves the row in place. Most readers then skip
     * the row, but findMatchingIndex, getRecord and the count queries without a rec_deleted clause
     * still see it. Matching uses the entity's own isdemo value, as insertRecord writes it, rather
     * than a boolean.
     */
    public void markDeleted(RecordEntity data) {
        Map<String, Object> values = new HashMap<>();
        values.put("rec_deleted", "1");

        Map<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(data.getId()));
        selected.put("isdemo", String.valueOf(data.getIsDemo()));

        updateRows(values, selected);
    }

    /**
     * Copies both status columns from the entity and matches by _id and the given demo flag.
     */
    public void updateStatus(RecordEntity data, boolean demo) {
        Map<String, Object> values = new HashMap<>();
        values.put("rec_status", data.getRecStatus());
        values.put("rec_status2", data.getRecStatus2());

        Map<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(data.getId()));
        selected.put("isdemo", demo ? "1" : "0");

        updateRows(values, selected);
    }

    /**
     * Records the data_sys_id for one _id and sets rec_status to 1 in the same update.
     */
    public void updateDataSysId(String data, int id) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("rec_status", 1);
        values.put("data_sys_id", data);
        HashMap<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(id));
        updateRows(values, selected);
    }

    /**
     * Matches on data_sys_id only, so every row that shares it, demo or not, gets rec_status 1.
     */
    public void updateStatusBySysId(String data) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("rec_status", 1);
        HashMap<String, String> selected = new HashMap<>();
        selected.put("data_sys_id", data);
        updateRows(values, selected);
    }

    public void updateMeasureSlot(int id, int data, boolean demo) {
        Map<String, Object> values = new HashMap<>();
        values.put("measure_slot", data);

        Map<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(id));
        selected.put("isdemo", demo ? "1" : "0");

        updateRows(values, selected);
    }

    /**
     * queryRecordsFull treats ltime as exclusive, so the window [data, data + 1) holds exactly the
     * non-demo, non-deleted rows whose m_datetime equals data. For example, data = 1000 gives
     * m_datetime >= 1000 AND < 1001. filter is false, so rows with value_4 = 3 are included. Of
     * those rows, only types 91 and 90 get rec_status 1.
     */
    public void updateStatusByTime(long data) {
        List<RecordEntity> records = queryRecordsFull(null, String.format("%d", data), String.format("%d", data + 1), false, false, false);
        for (RecordEntity record : records) {
            if (record.getTypeCode() == 91 || record.getTypeCode() == 90) {
                HashMap<String, Object> set = new HashMap<>();
                set.put("rec_status", 1);

                HashMap<String, String> where = new HashMap<>();
                where.put("_id", String.valueOf(record.getId()));

                updateRows(set, where);
            }
        }
    }
    /**
     * Same one-millisecond window as updateStatusByTime, but it matches the HB and HEMATOCRIT
     * codes and writes the caller's status code instead of 1.
     */
    public void updateStatusByTimeType(long data, int code) {
        List<RecordEntity> records = queryRecordsFull(null, String.format(Locale.getDefault(), "%d", data), String.format(Locale.getDefault(), "%d", data + 1), false, false, false);
        for (RecordEntity record : records) {
            if (record.getTypeCode() == MeasureType.HB.getCode() || record.getTypeCode() == MeasureType.HEMATOCRIT.getCode()) {
                HashMap<String, Object> set = new HashMap<>();
                set.put("rec_status", code);

                HashMap<String, String> where = new HashMap<>();
                where.put("_id", String.valueOf(record.getId()));

                updateRows(set, where);
            }
        }
    }

    /**
     * Every non-demo, non-deleted row at exactly this m_datetime, of any type, gets rec_status 1
     * and the given data_sys_id, gid and pid, one update per row.
     */
    public void updateSyncByTime(long data, String dataSysId, String gid, String pid, int id) {
        List<RecordEntity> records = queryRecordsFull(null, String.format("%d", data), String.format("%d", data + 1), false, false, false);
        for (RecordEntity record : records) {

            HashMap<String, Object> set = new HashMap<>();
            set.put("rec_status", 1);
            set.put("data_sys_id", dataSysId);
            set.put("gid", gid);
            set.put("pid", pid);


            HashMap<String, String> where = new HashMap<>();
            where.put("_id", String.valueOf(record.getId()));

            updateRows(set, where);

        }
    }

    /**
     * Writes the sync identifiers and the caller's status for a single _id, in any demo set.
     */
    public void updateSync(String dataSysId, String gid, String pid, int id, int recStatus) {
        HashMap<String, Object> set = new HashMap<>();
        set.put("rec_status", recStatus);
        set.put("data_sys_id", dataSysId);
        set.put("gid", gid);
        set.put("pid", pid);

        HashMap<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(id));

        updateRows(set, where);
    }

    public void markSynced(int id) {
        HashMap<String, Object> set = new HashMap<>();
        set.put("rec_status", 1);
        HashMap<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(id));

        updateRows(set, where);
    }

    public void updateStatusById(int id, int status) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("rec_status", status);
        HashMap<String, String> selected = new HashMap<>();
        selected.put("_id", String.valueOf(id));
        updateRows(values, selected);
    }

    /**
     * Passes deleteMatching the single condition isdemo = "1" or "0", so every row in that set is
     * affected, whether soft-deleted or not.
     */
    public void updateAllDemo(boolean demo) {
        Map<String, String> values = new HashMap<>();
        values.put("isdemo", demo ? "1" : "0");

        deleteMatching(values);
    }

    /**
     * Scans non-demo, non-deleted rows with value_4 ≠ 3 and type1 ≠ 3, highest _id first.
     * tmpLastTime holds the m_datetime of the last type-1 row seen, which is the nearest one with
     * a higher _id, and starts at 0. A type-90 row whose value_1 is not 65535 is collected for
     * notPrimary when its time equals tmpLastTime, and for isPrimary when it differs. For example,
     * in the order type 1 at 500, type 90 at 500, then type 90 at 700, the first type-90 row is
     * notPrimary and the second isPrimary.
     */
    public List<Integer> getPrimaryIds(RecordRepository.PrimaryFlag selection){
        List<Integer> recodeIds = new ArrayList<>();
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        //列の連結文字列
        String columnss = joinColumns(names);
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columnss);
        builder.append(" FROM medical_record");
        builder.append(" WHERE 1 = 1 ");

        builder.append(" AND isdemo = ? ");
        // demo is fixed at false, so only non-demo rows are considered whatever the caller's mode.
        boolean demo = false;
        args.add(demo ? "1" : "0");
        builder.append(" AND value_4 != 3 ");
        builder.append(" AND type1 != 3 ");
        builder.append(" AND rec_deleted != 1 ");
        builder.append(" ORDER BY _id DESC ");
        Cursor cursor = rawQuery(builder.toString(), args);

        long tmpLastTime = 0 ;
        while (cursor.moveToNext()) {
            RecordEntity item = new RecordEntity();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            item.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            item.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            item.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            item.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            item.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            item.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            item.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            item.setUnit6(item.getUnit6());
            item.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            item.setUnit7(item.getUnit7());
            item.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.setSourceCode((int) item.getRawValue8Double());
            item.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            item.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            item.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            item.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            item.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            item.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            item.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            item.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            item.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            item.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            item.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            item.setRecDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted")));

            // Any other selection, including null, collects nothing and returns an empty list.
            if (selection == RecordRepository.PrimaryFlag.notPrimary){
                if (item.getType() == 90  && item.getValue1() != 65535 ) {

                    if (item.getDatetime() == tmpLastTime) {
                        recodeIds.add(item.getId());
                    }
                }
            }else if (selection == RecordRepository.PrimaryFlag.isPrimary){
                if (item.getType() == 90 && item.getValue1() != 65535) {
                    if (item.getDatetime() != tmpLastTime){
                        recodeIds.add(item.getId());
                    }
                }
            }

            if (item.getType() == 1){
                tmpLastTime = item.getDatetime();

            }
        }
        cursor.close();
        return recodeIds;
    }
    /**
     * Returns only type-91 rows whose value_5 is 1, rewritten from neighbouring data, scanning
     * non-demo, non-deleted rows by _id DESC. The local list shadows the historyRecords field, so
     * the cache is not touched.
     */
    public List<RecordEntity>getHctRecords(){
        List<RecordEntity> historyRecords = new ArrayList<>();
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        //列の連結文字列
        String columnss = joinColumns(names);
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columnss);
        builder.append(" FROM medical_record");
        builder.append(" WHERE 1 = 1 ");

        builder.append(" AND isdemo = ? ");
        boolean demo = false;
        args.add(demo ? "1" : "0");
        builder.append(" AND value_4 != 3 ");
        builder.append(" AND type1 != 3 ");
        builder.append(" AND rec_deleted != 1 ");
        builder.append(" ORDER BY _id DESC ");
        Cursor cursor = rawQuery(builder.toString(), args);
        // Every row not returned updates this carry, including type-91 rows after the division,
        // and the carry starts at 0. For example, a type-90 row with 42 followed by a type-91 row
        // with value_5 = 1 yields value_1 42 and value_3 scaleBy0_34Floor(42) * 10.
        float lastedHctValue = 0;

        while (cursor.moveToNext()) {
            RecordEntity item = new RecordEntity();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            item.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            item.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            item.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            item.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            item.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            item.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            item.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            item.setUnit6(item.getUnit6());
            item.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            item.setUnit7(item.getUnit7());
            item.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.setSourceCode((int) item.getRawValue8Double());
            item.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            item.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            item.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            item.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            item.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            item.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            item.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            item.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            item.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            item.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            item.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            item.setRecDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted")));
            // Stored type-91 value_1 is divided by 10 when read, for example 135 becomes 13.5. The
            // same division is applied in queryRecordsFull, getRecordsCached and getRecord.
            if (item.getType() == 91) {
                item.setValue1(item.getValue1()/10);
            }

            if (item.getType() == 91 && item.getValue5() == 1) {
                Log.e("0911","lastedHctvalue="+lastedHctValue );
                Log.e("0911","id="+item.getId() );
                Log.e("0911","Value1="+item.getValue1() );
                Log.e("0911","Value5="+item.getValue5() );
                item.setValue1(lastedHctValue);
                item.setId(item.getId());
                item.setValue3(GlucoseUtils.scaleBy0_34Floor(lastedHctValue) * 10);
                Log.e("0911","hb="+item.getValue3() );
                historyRecords.add(item);
            }else{
                lastedHctValue =(float) item.getValue1();
            }
            item.getId();

        }
        cursor.close();

        return historyRecords;
    }

    /**
     * Counts rows whose value_1_backup is not 0, including deleted ones. In SQL, NULL != 0 is not
     * true, so rows with a NULL backup are not counted.
     */
    public int countBackup(boolean isDemo) {
        List<String> args = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT COUNT(*) AS _count");
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        sb.append(" AND value_1_backup != 0 ");

        Cursor c = rawQuery(sb.toString(), args);
        c.moveToFirst();

        int _count = c.getInt(c.getColumnIndexOrThrow("_count"));

        c.close();
        return _count;
    }

    /**
     * Although it returns a list, LIMIT 1 caps it at the single newest row by m_datetime, and it
     * is empty when nothing matches. Empty m_type, gtime or ltime drops that condition, and both
     * time bounds are inclusive here. Without an _id tiebreak, the query does not fix which row
     * wins among equal m_datetime values; queryLatestRecord adds that tiebreak.
     */
    public List<RecordEntity> queryRecords(String m_type, String gtime, String ltime, boolean isDemo) {
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        String columns = joinColumns(names);
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(m_type)) {
            sb.append(" AND m_type = ? ");
            args.add(m_type);
        }
        if (!TextUtils.isEmpty(gtime)) {
            sb.append(" AND m_datetime >= ? ");
            args.add(gtime);
        }
        if (!TextUtils.isEmpty(ltime)) {
            sb.append(" AND m_datetime <= ? ");
            args.add(ltime);
        }

        sb.append(" AND value_4 != 3 ");
        sb.append(" AND type1 != 3 ");
        sb.append(" AND rec_deleted != 1 ");
        sb.append(" ORDER BY m_datetime DESC ");
        sb.append(" LIMIT 1 ");

        Cursor cursor = rawQuery(sb.toString(), args);
        List<RecordEntity> historyRecords = new ArrayList<>();
        while (cursor.moveToNext()) {
            RecordEntity item = new RecordEntity();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            item.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            item.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            item.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            item.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            item.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            item.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            item.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            item.setUnit6(item.getUnit6());
            item.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            item.setUnit7(item.getUnit7());
            item.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.setSourceCode((int) item.getRawValue8Double());
            item.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            item.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            item.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            item.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            item.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            item.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            item.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            item.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            item.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            item.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            item.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            item.setRecDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted")));
            if (item.getType() == MeasureMethod.HB.getCode()) {
                Log.e("0911","Value1="+item.getValue1() );
                Log.e("0911","Value5="+item.getValue5() );
            }
            historyRecords.add(item);
        }
        cursor.close();
        return historyRecords;
    }

    /**
     * Passes null bounds, so it returns the single newest qualifying row of that type in the
     * chosen demo set.
     */
    public List<RecordEntity> queryRecordsByType(String type, boolean isDemo){
        return queryRecords(type, null, null, isDemo);
    }

    /**
     * Same conditions as queryRecords, with inclusive time bounds and LIMIT 1, but rows with the
     * same m_datetime are ordered by the highest _id, so the same data always yields the same row.
     */
    public List<RecordEntity> queryLatestRecord(String m_type, String gtime, String ltime, boolean isDemo) {
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        String columns = joinColumns(names);
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(m_type)) {
            sb.append(" AND m_type = ? ");
            args.add(m_type);
        }
        if (!TextUtils.isEmpty(gtime)) {
            sb.append(" AND m_datetime >= ? ");
            args.add(gtime);
        }
        if (!TextUtils.isEmpty(ltime)) {
            sb.append(" AND m_datetime <= ? ");
            args.add(ltime);
        }

        sb.append(" AND value_4 != 3 ");
        sb.append(" AND type1 != 3 ");
        sb.append(" AND rec_deleted != 1 ");
        sb.append(" ORDER BY m_datetime DESC ,_id DESC ");
        sb.append(" LIMIT 1 ");

        Cursor cursor = rawQuery(sb.toString(), args);
        List<RecordEntity> historyRecords = new ArrayList<>();
        while (cursor.moveToNext()) {
            RecordEntity item = new RecordEntity();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            item.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            item.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            item.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            item.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            item.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            item.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            item.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            item.setUnit6(item.getUnit6());
            item.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            item.setUnit7(item.getUnit7());
            item.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.setSourceCode((int) item.getRawValue8Double());
            item.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            item.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            item.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            item.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            item.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            item.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            item.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            item.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            item.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            item.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            item.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            item.setRecDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted")));
            historyRecords.add(item);
        }
        cursor.close();
        return historyRecords;
    }

    public List<RecordEntity> queryLatestByType(String type, boolean isDemo){
        return queryLatestRecord(type, null, null, isDemo);
    }

    /**
     * Reads rows back into the string form used by insertMeasurement. m_datetime is formatted with
     * the same pattern and default time zone, and numbers use Java's double text, so a stored 5
     * becomes "5.0". A null raw_data becomes the text "null" because String.valueOf(Object) is
     * used. Unlike the RecordEntity readers, it keeps rows with value_4 = 3 or type1 = 3 and only
     * skips deleted ones.
     */
    public List<MeterDataRecord> queryEntries(String m_type, String gtime, String ltime, boolean isDemo){
        List<MeterDataRecord> meterDataRecords = new ArrayList<>();
        List<String> arguments = new ArrayList<>();
        List<String> columns = getColumnNames();
        String cols = joinColumns(columns);
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + cols);
        builder.append(" FROM medical_record");
        builder.append(" WHERE 1 = 1 ");

        builder.append(" AND isdemo = ? ");
        arguments.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(m_type)) {
            builder.append(" AND m_type = ? ");
            arguments.add(m_type);
        }
        if (!TextUtils.isEmpty(gtime)) {
            builder.append(" AND m_datetime >= ? ");
            arguments.add(gtime);
        }
        if (!TextUtils.isEmpty(ltime)) {
            builder.append(" AND m_datetime <= ? ");
            arguments.add(ltime);
        }
        builder.append(" AND rec_deleted != 1 ");
        builder.append(" ORDER BY m_datetime DESC ");

        Cursor cursor = rawQuery(builder.toString(), arguments);
        while (cursor.moveToNext()) {

            MeterDataRecord meterDataRecord = new MeterDataRecord();
            meterDataRecord.setMeterType(String.valueOf( cursor.getInt(cursor.getColumnIndexOrThrow("m_type"))));
            Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String datetime= simpleDateFormat.format(date);
            meterDataRecord.setDatetime(datetime);

            meterDataRecord.setValue1(String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"))));

            meterDataRecord.setValue2(String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"))));

            meterDataRecord.setValue3(String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"))));

            meterDataRecord.setValue5(String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"))));

            meterDataRecord.setRawData(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("raw_data"))));

            meterDataRecords.add(meterDataRecord);

        }
        cursor.close();
        return meterDataRecords;
    }

    // Returns 0 when no row matches, 1 for a matching row and 9999 for a matching deleted row.
    public int findMatchingIndex(String type, boolean demo, double v1, double v2, double v3, long time , String rawData) {
        // Matches on exact m_type, m_datetime and isdemo without skipping deleted rows, and
        // compares value_1 to value_3 within 0.0001 together with a raw-data string. For any type
        // other than "8", the stored side is always the placeholder "0-0-0-0-0-0-0", so a match
        // also needs rawData to be empty or equal to that placeholder.
        boolean hasRecord = false;
        boolean isDeleted=false;
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        //列の連結文字列
        String columnss = joinColumns(names);
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columnss);
        builder.append(" FROM medical_record");
        builder.append(" WHERE 1 = 1 ");

        builder.append(" AND isdemo = ? ");
        args.add(demo ? "1" : "0");

        builder.append(" AND m_type = ? ");
        args.add(type);

        builder.append(" AND m_datetime = ? ");
        args.add(String.valueOf(time));


        builder.append(" ORDER BY m_datetime DESC ");
        // For type "93", both v1 and each stored value_1 pass through ketoneToMmol before the
        // comparison, so the 0.0001 tolerance applies in the converted units.
        if ("93".equals(type)) {
            v1 = GlucoseUtils.ketoneToMmol(v1);
        }
        Cursor cursor = rawQuery(builder.toString(), args);
        while (cursor.moveToNext()) {
            String str_VALUE1 = String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            double DB_VALUE_1 = Double.valueOf(str_VALUE1);

            String str_VALUE2 = String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            double DB_VALUE_2 = Double.valueOf(str_VALUE2);

            String str_VALUE3 = String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            double DB_VALUE_3 = Double.valueOf(str_VALUE3);

            String str_REC_DELETED = String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("rec_deleted")));
            double DB_REC_DELETED = Double.valueOf(str_REC_DELETED);

            String DB_VALUE_8="";
            if (type.equals("8") ) {
                DB_VALUE_8 = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
                // Only a raw_data with exactly one "~" is reduced to the text after it; for
                // example, "abc~1-2-3" gives "1-2-3". With no "~", or more than one, the whole
                // string is kept, and a null raw_data throws at split.
                String [] datas =  DB_VALUE_8.split("~");
                if (datas.length ==2) {
                    DB_VALUE_8 =datas[1];
                }
            }

            if (TextUtils.isEmpty(rawData)){
                rawData="0-0-0-0-0-0-0";
            }
            if (TextUtils.isEmpty(DB_VALUE_8)){
                DB_VALUE_8="0-0-0-0-0-0-0";
            }
            // Every ".0" is removed on both sides before equals, so "7.0-0.0-12" and "7-0-12"
            // compare equal. rawData is overwritten here, but the replacement gives the same
            // result on every row.
            String new_DB_VALUE8 = DB_VALUE_8.replace(".0", "");
            rawData = rawData.replace(".0", "");

            if (type.equals("93")){
                DB_VALUE_1 = GlucoseUtils.ketoneToMmol(DB_VALUE_1);
            }

            if (v1 <= DB_VALUE_1 + 0.0001 &&  v1 >= DB_VALUE_1 - 0.0001 &&
                    v2 <= DB_VALUE_2 + 0.0001 &&  v2 >= DB_VALUE_2 - 0.0001 &&
                    v3 <= DB_VALUE_3 + 0.0001 &&  v3 >= DB_VALUE_3 - 0.0001 &&
                    new_DB_VALUE8.equals(rawData)){
                hasRecord =true;
                // rec_deleted is read as a double, so only a stored 1 marks the matched row as
                // deleted.
                if (DB_REC_DELETED == 1) {
                    isDeleted = true;
                }
                break;
            }
        }
        cursor.close();
        int index = 0;
        if (hasRecord) {
            index = 1;
            if (isDeleted) {
                index = 9999;
            }

        }

        return index;
    }


    @Override
    public String toString() {
        return "MedicalRecordDao{" +
                "historyMomoryMedicalRecords=" + historyRecords +
                ", tmpHostoryMedicalRecord=" + tmpRecord +
                '}';
    }

    /**
     * Always applies the value_4 and type1 filter.
     */
    public List<RecordEntity> queryRecordsSorted(String m_type, String gtime, String ltime, boolean isDemo, boolean sortOldToNew) {
        return queryRecordsFull(m_type, gtime, ltime, isDemo, sortOldToNew, true);
    }

    /**
     * Unlike the other range queries, ltime is exclusive here, so callers can ask for [t, t + 1)
     * to get exactly time t. When filter is false, rows with value_4 = 3 or type1 = 3 are kept.
     * The sort is either m_datetime ascending or _id descending, and because of the carry below
     * the two orders can give different type-91 values for the same rows.
     */
    public List<RecordEntity> queryRecordsFull(String m_type, String gtime, String ltime, boolean isDemo, boolean sortOldToNew, boolean filter) {
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();

        String columns = joinColumns(names);
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + columns);
        sb.append(" FROM medical_record");

        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(m_type)) {
            sb.append(" AND m_type = ? ");
            args.add(m_type);
        }
        if (!TextUtils.isEmpty(gtime)) {
            sb.append(" AND m_datetime >= ? ");
            args.add(String.valueOf(gtime));
        }
        if (!TextUtils.isEmpty(ltime)) {
            sb.append(" AND m_datetime < ? ");
            args.add(String.valueOf(ltime));
        }
        if (filter) {
            sb.append(" AND value_4 != 3 ");
            sb.append(" AND type1 != 3 ");
        }
        sb.append(" AND rec_deleted != 1 ");
        if (sortOldToNew) {
            sb.append(" ORDER BY m_datetime ASC ");
        } else {
            sb.append(" ORDER BY _id DESC ");
        }

        Cursor cursor = rawQuery(sb.toString(), args);
        List<RecordEntity> historyRecords = new ArrayList<>();
        // Carries the value_1 of the latest type-90 row seen earlier in scan order, starting at 0.
        // Only type-90 rows update it.
        float lastedHctValue = 0;

        while (cursor.moveToNext()) {
            RecordEntity item = new RecordEntity();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            item.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            item.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            item.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            item.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            item.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            item.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            item.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            item.setUnit6(item.getUnit6());
            item.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            item.setUnit7(item.getUnit7());
            item.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.setSourceCode((int) item.getRawValue8Double());
            item.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            item.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            item.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            item.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            item.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            item.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            item.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            item.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            item.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            item.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            item.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            item.setRecDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted")));
            if (item.getType() == 91) {
                item.setValue1(item.getValue1()/10);
            }
            // A type-91 row whose value_5 equals NEEDCalculateHB gets value_1 =
            // scaleBy0_34Floor(carry), without the * 10 used in getHctRecords. For example, a
            // type-90 row with 45 earlier in the scan gives scaleBy0_34Floor(45).
            if (item.getType() == 91 && item.getValue5() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                item.setValue1(GlucoseUtils.scaleBy0_34Floor(lastedHctValue));
            }
            if (item.getType() == 90) {
                lastedHctValue =(float) item.getValue1();
            }
            historyRecords.add(item);
        }
        cursor.close();
        return historyRecords;
    }

    /**
     * In demo mode with a non-empty cache, the result is filtered from historyRecords and the
     * database is not queried. A null type returns every cached record. A non-null type must be a
     * decimal integer string: an empty string throws NumberFormatException here, whereas the
     * database path below treats empty as "no filter".
     */
    public List<RecordEntity> getRecordsCached(String type, boolean isDemo) {
        List<RecordEntity> retData = new ArrayList<>();
        if (isDemo == true) {
            if (historyRecords.size() == 0) {

            }else {
                for (int index =0; index < historyRecords.size(); index++ ){
                    if (type != null) {
                        int typeId = historyRecords.get(index).getType();
                        int CurtypeId = Integer.parseInt(type);
                        if (historyRecords.get(index).getType() != Integer.parseInt(type)) {
                            continue;
                        }
                    }
                    retData.add(historyRecords.get(index));

                }

                return retData;

            }
        }

        // Database path: it keeps rows with value_4 = 3 and type1 = 3 and orders by m_datetime
        // DESC and then _id DESC. As a result, the type-90 carry used for a type-91 row comes from
        // a row with a later or equal time.
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        //列の連結文字列
        String columnss = joinColumns(names);

        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columnss);
        builder.append(" FROM medical_record");
        builder.append(" WHERE 1 = 1 ");

        builder.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(type)) {
            builder.append(" AND m_type = ? ");
            args.add(type);
        }

        builder.append(" AND rec_deleted != 1 ");
        builder.append(" ORDER BY m_datetime DESC ,_id DESC ");

        Cursor cursor = rawQuery(builder.toString(), args);
        float lastedHctValue = 0;
        while (cursor.moveToNext()) {
            RecordEntity item = new RecordEntity();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            item.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            item.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            item.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            item.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            item.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            item.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            item.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            item.setUnit6(item.getUnit6());
            item.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            item.setUnit7(item.getUnit7());
            item.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.setSourceCode((int) item.getRawValue8Double());
            item.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            item.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            item.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            item.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            item.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            item.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            item.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            item.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            item.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            item.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            item.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            item.setRecDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted")));
            if (item.getType() == 91) {
                item.setValue1(item.getValue1()/10);
            }
            if (item.getType() == 91 && item.getValue5() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                item.setValue1(GlucoseUtils.scaleBy0_34Floor(lastedHctValue));
            }
            if (item.getType() == 90) {
                lastedHctValue =(float) item.getValue1();
            }
            retData.add(item);
            Log.e("0105",item.getType()+"_"+item.getValue1());
        }
        cursor.close();
        // Only a demo query with no type filter becomes the cache, and the returned list object
        // itself is stored. A caller that changes the returned list therefore changes what later
        // demo lookups see.
        if (isDemo && TextUtils.isEmpty(type)) {
            historyRecords = retData;
        }
        return retData;
    }

    /**
     * In demo mode with a non-empty cache and a non-empty id, only the cache is searched, and it
     * returns null if the id is not there. In that branch a null id throws, and a non-numeric one
     * throws NumberFormatException. The database path includes deleted rows, and with an empty id
     * it adds no _id condition and returns the first row the query yields.
     */
    public RecordEntity getRecord(String id, boolean isDemo) {
        RecordEntity item = null;
        if ((isDemo == true) &&(historyRecords.size() != 0) && !id.isEmpty()) {
            for (int index =0; index < historyRecords.size(); index++ ){
                if (historyRecords.get(index).getId() ==  Integer.valueOf(id).intValue()){
                    item = historyRecords.get(index);
                    break;
                }
            }
            return item;
        }
        List<String> args = new ArrayList<>();
        List<String> names = getColumnNames();
        String columns = joinColumns(names);
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(id)) {
            sb.append(" AND _id = ? ");
            args.add(id);
        }
        Cursor cursor = rawQuery(sb.toString(), args);
        // With no row, item stays null. A type-91 row has value_1 divided by 10 but gets no
        // NEEDCalculateHB replacement, so it can differ from the cached copy made by
        // getRecordsCached.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = new RecordEntity();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            item.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            item.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            item.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            item.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            item.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            item.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            item.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
            item.setUnit6(item.getUnit6());
            item.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
            item.setUnit7(item.getUnit7());
            item.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.setSourceCode((int) item.getRawValue8Double());
            item.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            item.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            item.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            item.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            item.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            item.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            item.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            item.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            item.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            item.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
            item.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            item.setRecDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted")));
            if (item.getType() == 91) {
                item.setValue1(item.getValue1()/10);
            }
        }

        cursor.close();
        return item;
    }

    /**
     * Counts the rows queryRecords would see without its LIMIT: both time bounds inclusive,
     * value_4 ≠ 3, type1 ≠ 3 and not deleted.
     */
    public int countRecordsWhere(String m_type, String gtime, String ltime, boolean isDemo) {
        List<String> args = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT COUNT(*) AS _count");
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(m_type)) {
            sb.append(" AND m_type = ? ");
            args.add(m_type);
        }
        if (!TextUtils.isEmpty(gtime)) {
            sb.append(" AND m_datetime >= ? ");
            args.add(gtime);
        }
        if (!TextUtils.isEmpty(ltime)) {
            sb.append(" AND m_datetime <= ? ");
            args.add(ltime);
        }

        sb.append(" AND value_4 != 3 ");
        sb.append(" AND type1 != 3 ");
        sb.append(" AND rec_deleted != 1 ");

        Cursor c = rawQuery(sb.toString(), args);
        c.moveToFirst();

        int _count = c.getInt(c.getColumnIndexOrThrow("_count"));
        c.close();
        return _count;
    }

    /**
     * The LEFT JOIN keeps records whose meter_profile_id has no profile row, such as the 0 written
     * by insertMeasurement, with null device fields. Only rows with rec_status 0 or 2 are
     * selected. The _id DESC order is the neighbour order that readRows uses to pair HEMATOCRIT
     * rows with the rows before and after them.
     */
    public List<Object[]> queryJoinedRows(boolean isDemo) {
        List<String> args = new ArrayList<>();
        List<String> names = getJoinColumnNames(isDemo);
        String columns = joinColumns(names);
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + columns);
        sb.append(" FROM medical_record");
        sb.append(" LEFT JOIN " + (isDemo ? "demo_meter_profile" : "meter_profile"));
        sb.append(" ON medical_record.meter_profile_id = " + (isDemo ? "demo_meter_profile" : "meter_profile") + "." + "_id");
        sb.append(" WHERE 1 = 1 ");

        sb.append(" AND isdemo = ? ");
        args.add(isDemo ? "1" : "0");

        sb.append(" AND rec_deleted != 1 ");
        sb.append(" AND (medical_record.rec_status == 0 OR medical_record.rec_status == 2 )");
        sb.append(" ORDER BY medical_record._id DESC ");

        Cursor cursor = rawQuery(sb.toString(), args);
        // readRows closes the cursor and performs the merging; filterRows then runs on the merged
        // rows, so its checks see the rewritten value_5 and status values.
        List<Object[]> rows = readRows(cursor);
        return filterRows(rows);
    }

}
