/*
 * Stores and lists rows of the hba1c table as Hba1cEntry objects, kept apart as demo and live sets
 * by the isdemo column. findAll maps the rows of one set, newest m_datetime first. saveEntry picks
 * insertEntry or updateEntry depending on whether the entry already has an id.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.Hba1cEntry;

public class Hba1cDao extends BaseDao {
    public Hba1cDao(SQLiteDatabase database){
        super(database, "hba1c");
    }

    private List<String> hba1cColumns(){
        List<String> cols = new ArrayList<>();
        cols.add("_id");
        cols.add("m_datetime");
        cols.add("value");
        cols.add("isdemo");

        return cols;
    }

    /**
     * Deletes by _id alone, without checking isdemo.
     */
    public void deleteById(String _id){
        Map<String, String> where = new HashMap<>();
        where.put("_id", _id);

        deleteMatching(where);
    }

    public List<Hba1cEntry> findAll(boolean isdemo){

        List<String> params = new ArrayList<>();

        String cols = joinColumns(hba1cColumns());

        StringBuilder query = new StringBuilder()
                .append(" SELECT " + cols)
                .append(" FROM " + tableName)
                .append(" WHERE 1 = 1 ")
                .append(" AND isdemo = ? ");
        params.add(isdemo == true ? "1" : "0");

        query.append(" ORDER BY m_datetime DESC ");

        Cursor cursor = rawQuery(query.toString(), params);
        List<Hba1cEntry> entries = new ArrayList<>();
        // Values are read by column name, so the order in hba1cColumns does not affect mapping.
        while (cursor.moveToNext()){
            Hba1cEntry d = new Hba1cEntry();
            d.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            d.setDatetime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            d.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow("value")));
            d.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

            entries.add(d);
        }

        cursor.close();

        return entries;
    }

    public void insertEntry(Hba1cEntry entry){

        HashMap<String, Object> map = new HashMap<>();
        map.put("m_datetime", entry.getDatetime());
        map.put("value", entry.getValue());
        map.put("isdemo", entry.getIsDemo());

        insertRow(map);

    }

    /**
     * Only m_datetime and value are written. The row must match both _id and isdemo, so if the
     * entry's demo flag differs from the stored row's, nothing is updated.
     */
    public void updateEntry(Hba1cEntry entry){

        Map<String, Object> map = new HashMap<>();
        map.put("m_datetime", entry.getDatetime());
        map.put("value", entry.getValue());

        Map<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(entry.getId()));
        where.put("isdemo", String.valueOf(entry.getIsDemo()));

        updateRows(map, where);
    }

    /**
     * An entry loaded by findAll carries its _id and so goes to updateEntry. insertEntry does not
     * set the new id on the object, so saving the same object again inserts another row.
     */
    public void saveEntry(Hba1cEntry entry){
        // an id of 0 marks a new entry
        if (entry.getId() != 0) {
            updateEntry(entry);
            return;
        }
        insertEntry(entry);
    }
}
