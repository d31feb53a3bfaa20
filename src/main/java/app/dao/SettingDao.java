/*
 * Loads every row of the setting table as Setting objects and writes values back by name. Each
 * setting keeps its value in one of four typed columns, and conf_value_type decides which column
 * saveAll writes. saveAll only updates existing rows, so a setting whose name has no row is not
 * created.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.Setting;

public class SettingDao extends BaseDao {
    public SettingDao(SQLiteDatabase database){
        super(database, "setting");
    }

    /**
     * Reads all four value columns for every row, whatever conf_value_type says, so the Setting
     * carries every stored column.
     */
    public List<Setting> findAll(){
        List<String> cols = new ArrayList<>();
        cols.add("conf_name");
        cols.add("conf_value_type");
        cols.add("conf_byte_value");
        cols.add("conf_ft_value");
        cols.add("conf_int_value");
        cols.add("conf_str_value");

        String c = joinColumns(cols);

        StringBuilder query = new StringBuilder()
                .append(" SELECT " + c)
                .append(" FROM " + tableName)
                .append(" WHERE 1 = 1 ");

        Cursor cursor = rawQuery(query.toString(), null);

        List<Setting> settings = new ArrayList<>();

        while(cursor.moveToNext()){
            Setting s = new Setting();
            s.setName(cursor.getString(cursor.getColumnIndexOrThrow("conf_name")));
            s.setValueType(cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type")));
            s.setByteValue(cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value")));
            s.setIntValue(cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value")));
            s.setFloatValue(cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value")));
            s.setStrValue(cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value")));
            settings.add(s);
        }
        cursor.close();


        return settings;
    }

    /**
     * All updates run in one transaction. If any update throws, setTransactionSuccessful is
     * skipped, and endTransaction in the finally block rolls back every change in the batch.
     */
    public void saveAll(List<Setting> settings){
        try {
            database.beginTransaction();

            for (Setting s : settings) {
                Map<String, Object> map = new HashMap<>();

                // only the column matching the value type is written
                switch (s.getValueType()) {
                    case 0:
                        map.put("conf_int_value", s.getIntValue());
                        break;
                    case 1:
                        map.put("conf_str_value", s.getStrValue());
                        break;
                    case 2:
                        map.put("conf_ft_value", s.getFloatValue());
                        break;
                    case 3:
                        map.put("conf_byte_value", s.getByteValue());
                        break;
                }

                // A value type outside 0 to 3 leaves the map with no columns for this setting.
                Map<String, String> where = new HashMap<>();
                where.put("conf_name", s.getName());

                updateRows(map, where);
            }

            database.setTransactionSuccessful();
        }finally{
            database.endTransaction();
        }
    }
}
