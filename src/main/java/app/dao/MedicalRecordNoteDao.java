/*
 * Binds the BaseDao helpers to the medical_record_note table and adds no queries of its own.
 */
package app.dao;

import android.database.sqlite.SQLiteDatabase;

public class MedicalRecordNoteDao extends BaseDao {
    public MedicalRecordNoteDao(SQLiteDatabase database){
        super(database, "medical_record_note");
    }
}
