/*
 * Gives table-bound data access classes a shared base that turns column-to-value maps into SQLite
 * inserts, updates and deletes. Callers pass a map of values and, for updates and deletes, a map
 * of column equalities. buildWhereClause turns that map into a chain of AND conditions with one
 * bind argument per entry, so the values never enter the SQL text. Each instance holds one
 * database handle and one fixed table name, which every helper uses except clearTable, which takes
 * its own table name.
 */
package app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

public abstract class BaseDao {

    protected SQLiteDatabase database;

    protected final String tableName;

    public BaseDao(SQLiteDatabase database, String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /**
     * Copies each entry into ContentValues using the put overload for its boxed type. A null value
     * becomes an explicit SQL NULL, and a value of any type not listed is skipped, so that column
     * is left out of the write.
     */
    private ContentValues toContentValues(Map<String, Object> map) {
        ContentValues cv = new ContentValues();
        for (String key : map.keySet()) {
            Object objectValue = map.get(key);
            if (objectValue == null){
                cv.putNull(key);
            }else if (objectValue instanceof Integer) {
                cv.put(key, (Integer)objectValue);
            } else if (objectValue instanceof Long) {
                cv.put(key, (Long)objectValue);
            } else if (objectValue instanceof String) {
                cv.put(key, (String)objectValue);
            } else if (objectValue instanceof Float){
                cv.put(key, (Float)objectValue);
            } else if (objectValue instanceof byte[]) {
                cv.put(key, (byte[])objectValue);
            } else if (objectValue instanceof Short) {
                cv.put(key, (Short)objectValue);
            } else if (objectValue instanceof Byte) {
                cv.put(key, (Byte)objectValue);
            } else if (objectValue instanceof Boolean) {
                cv.put(key, (Boolean)objectValue);
            } else if (objectValue instanceof Double) {
                cv.put(key, (Double)objectValue);
            }
        }
        return cv;
    }

    /**
     * Appends a " 1 = 1 " seed so every condition can begin with AND, then one "column = ? " per
     * key. Parameters are filled in the same keySet iteration, which keeps placeholders and values
     * aligned. For {_id: "7"} the clause becomes " 1 = 1  AND _id = ? " with params ["7"].
     */
    private String[] buildWhereClause(Map<String, String> map, StringBuilder whereBuilder) {
        String[] whereParams = new String[map.size()];
        whereBuilder.append(" 1 = 1 ");
        int index = 0;
        for (String key : map.keySet()) {
            String value = map.get(key);
            whereBuilder.append(" AND " + key + " = ? ");
            whereParams[index] = value;
            index++;
        }
        return whereParams;
    }

    /**
     * Puts a comma and space between entries but not after the last one. For example, [_id, note]
     * gives "_id, note", and an empty list gives an empty string.
     */
    protected String joinColumns(List<String> cols){
        int size = cols.size();

        String c = "";
        int i = 0;
        for(String col: cols) {
            c += col;
            if (i < size -1){
                c += ", ";
            }
            i++;
        }

        return c;
    }

    /**
     * Passes the caller's clause and bind arguments through unchanged and returns the number of
     * deleted rows.
     */
    protected int deleteWhere(String where, String[] params) {
        return database.delete(tableName, where.toString(), params);

    }

    /**
     * An empty map leaves only the " 1 = 1 " seed, so every row of the table is deleted.
     */
    protected int deleteMatching(Map<String, String> map){
        StringBuilder whereBuilder = new StringBuilder();

        String[] whereParams = buildWhereClause(map, whereBuilder);

        return database.delete(tableName, whereBuilder.toString(), whereParams);
    }

    /**
     * A null where clause deletes every row of the named table, which need not be this instance's
     * tableName.
     */
    public void clearTable(String tableName){
        database.delete(tableName, null, null);
    }

    /**
     * A null list becomes null bind arguments, for SQL that has no placeholders.
     */
    protected Cursor rawQuery(String sql, List<String> params){
        String[] p = params == null ? null : params.toArray(new String[0]);

        return database.rawQuery(sql, p);
    }

    protected long insertRow(Map<String, Object> map) {
        ContentValues cv = toContentValues(map);

        // insertOrThrow raises SQLException on a failed insert instead of returning -1, so a
        // returned value is always the new row ID.
        long insertId = database.insertOrThrow(tableName, null, cv);

        return insertId;
    }

    /**
     * Returns the number of rows changed. An empty selection map matches, and so updates, every
     * row.
     */
    protected int updateRows(Map<String, Object> map, Map<String, String> selection){
        ContentValues cv = toContentValues(map);

        StringBuilder whereBuilder = new StringBuilder();

        String[] whereParams = buildWhereClause(selection, whereBuilder);

        int rows = database.update(tableName, cv, whereBuilder.toString(), whereParams);

        return rows;
    }
}
