/*
 * Reads every row of the tele_health_system_url table into GatewayEntry objects, ordered by _id.
 * The table name is given to the BaseDao constructor and read back as tableName when the query is
 * built. Each column is copied into the entry through its own setter.
 */
package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.record.GatewayEntry;

public class LocationDao extends BaseDao {
    public LocationDao(SQLiteDatabase database){
        super(database, "tele_health_system_url");
    }

    public List<GatewayEntry> findAll(){
        List<String> cols = new ArrayList<>();
        cols.add("_id");
        cols.add("site_name");
        cols.add("url");
        cols.add("encryption");
        cols.add("encryption_key");

        // The query has no WHERE clause and no placeholders, so it matches the null selection
        // arguments passed to rawQuery.
        StringBuilder query = new StringBuilder()
                .append(" SELECT " + joinColumns(cols))
                .append(" FROM " + tableName)
                .append(" ORDER BY _id ");

        Cursor cursor = rawQuery(query.toString(), null);
        // An empty table gives an empty list, not null.
        List<GatewayEntry> entries = new ArrayList<>();
        while (cursor.moveToNext()) {
            GatewayEntry e = new GatewayEntry();
            e.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            e.setName(cursor.getString(cursor.getColumnIndexOrThrow("site_name")));
            e.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
            // Only a stored 1 turns private HTTPS on; 0 or any other number gives false.
            e.setPrivateHttps(cursor.getInt(cursor.getColumnIndexOrThrow("encryption")) == 1);
            e.setCertificate(cursor.getBlob(cursor.getColumnIndexOrThrow("encryption_key")));
            entries.add(e);
        }
        cursor.close();

        return entries;
    }
}
