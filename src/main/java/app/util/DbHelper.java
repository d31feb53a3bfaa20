/*
 * Owns the app's SQLite database as one shared helper: the first getInstance call fixes the
 * context, and every later call returns the same object. onCreate runs the schema statements and
 * then seeds the settings and system URL tables, and each seed inserts only into an empty table.
 * onUpgrade applies version-gated steps in ascending order and finishes by calling onCreate, so
 * those seed checks run again after every upgrade. Several steps also read or save app preferences
 * through the held context.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import app.demo.RecordRepository;

import app.medical.DefaultThresholds;

import app.medical.LocalDatabaseSchema;

import app.entity.RecordEntity;

import app.model.MeasurementRecord;

import app.measure.MeasureType;

/**
 * Database helper
 */
public final class DbHelper extends SQLiteOpenHelper {

	private static DbHelper instance;

	/**
	 * Kept for the migration steps that read and save preferences.
	 */
	private Context context;
	//数据库版本
	static final int DATABASE_VERSION = 19;

	private DbHelper(Context ctx) {
		super(ctx, "healthapp_HM.db", null, DATABASE_VERSION);
		context = ctx;
	}

	/**
	 * Get instance
	 *
	 * @param ctx Database context
	 * @return Instance
	 */
	public synchronized static DbHelper getInstance(Context ctx) {
		// Only the first context is used, and later ctx arguments are ignored; the synchronized
		// method stops two threads from building two helpers.
		if (instance == null) instance = new DbHelper(ctx);
		return instance;
	}

	/**
	 * Returns database
	 *
	 * @return Database
	 */
	public SQLiteDatabase getDatabase() {
		// The first call opens the file, and SQLiteOpenHelper runs onCreate or onUpgrade at that
		// point when needed.
		return getWritableDatabase();
	}



	private void runInitialSql(SQLiteDatabase db) {
		for (String ts : LocalDatabaseSchema.tableSchemas) {
			// Blank schema entries are skipped, and each remaining entry goes to execSQL as a
			// single statement.
			if (!TextUtils.isEmpty(ts.trim())) {
				db.execSQL(ts);
			}
		}
	}

	private void seedSettings(SQLiteDatabase db) {
		Cursor cursor = db.query(
				"setting", new String[]{"_id"},
				null, null, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();

		// Only an empty table is seeded, which lets onUpgrade call onCreate without duplicating
		// rows.
		if (count <= 0) {
			// The SQL is split on ';' because execSQL runs one statement per call; a ';' inside a
			// quoted value in the seed SQL would split that statement too.
			String[] fpDefaultData = LocalDatabaseSchema.defaultSettingsSql.split(";");

			for (String fpdd : fpDefaultData) {
				if (!"".equals(fpdd.trim())) {
					db.execSQL(fpdd);
				}
			}
		}
	}

	private void seedSystemUrls(SQLiteDatabase db) {
		Cursor cursor = db.query("tele_health_system_url", new String[]{"_id"},
				null, null, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();

		if (count <= 0) {
			// add initial URLs
			for (int i = 0; i < LocalDatabaseSchema.regionNames.length; i++) {
				// The schema arrays are parallel and read with the same i, so gatewayUrls,
				// defaultFlags and emptyBlobList each need at least as many entries as
				// regionNames.
				ContentValues urls = new ContentValues();
				urls.put("site_name", LocalDatabaseSchema.regionNames[i]);
				urls.put("url", LocalDatabaseSchema.gatewayUrls[i]);
				urls.put("encryption", LocalDatabaseSchema.defaultFlags[i]);
				urls.put("encryption_key", LocalDatabaseSchema.emptyBlobList.get(i));
				// insertOrThrow turns a failed insert into an SQLException, which onCreate logs
				// and rethrows.
				db.insertOrThrow("tele_health_system_url", null, urls);
			}
		}
	}

	private void addRecordColumns(SQLiteDatabase db) {
		try {
			// Both ALTERs share one try, so if the first fails, for example because the column
			// already exists, the second is never attempted; the error is only logged.
			db.execSQL(" ALTER TABLE medical_record ADD rec_deleted INTEGER NOT NULL DEFAULT 0;");
			db.execSQL(" ALTER TABLE medical_record ADD value_1_backup  REAL  NOT NULL DEFAULT 0;");
		} catch (Exception exe) {
			Log.e("update sql exception", exe.getMessage());
		}
	}

	// 添加diary表
	private void createDiaryTable(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing diary table untouched, and because diary_date is UNIQUE
		// there is at most one row per date value.
		String sql = " CREATE TABLE IF NOT EXISTS diary ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, diary_date INTEGER          NOT NULL UNIQUE,                           eat_category_fruits INTEGER          NOT NULL DEFAULT 0,                        eat_category_grains INTEGER          NOT NULL DEFAULT 0,                        eat_category_vegetables INTEGER          NOT NULL DEFAULT 0,                        eat_category_protein INTEGER          NOT NULL DEFAULT 0,                        eat_category_dairy INTEGER          NOT NULL DEFAULT 0,                        exercise_time INTEGER          NOT NULL DEFAULT 0,                        medication INTEGER          NOT NULL DEFAULT -1,\t                   phaseii INTEGER          NOT NULL DEFAULT 0,                        plan_category INTEGER          NOT NULL DEFAULT 0,                        Carbs INTEGER          NOT NULL DEFAULT 0,                        intensity INTEGER          NOT NULL DEFAULT 0,                        duration INTEGER          NOT NULL DEFAULT 30,                       dosage INTEGER          NOT NULL DEFAULT 10,                       insulin_type INTEGER          NOT NULL DEFAULT 0,                        note TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   isdemo INTEGER          NOT NULL DEFAULT 0 );";
		db.execSQL(sql);
	}

	// 如果版本低于6，在升级时先把数据库中存储的整个列表删除
	private void reseedSettings(SQLiteDatabase db) {
		// Emptying the table first makes seedSettings see zero rows and insert the defaults again;
		// any rows held before are lost.
		db.delete("setting", null, null);
		seedSettings(db);
	}

	// 重置酮值单位
	private void addNeedUpdateKetoneFlag(SQLiteDatabase db) {
		db.execSQL(" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'NEED_UPDATE_KETONE_UNIT', 1, '0');");
		db.execSQL(LocalDatabaseSchema.ktSettingsSql);
	}

	// recreate the telehealth URL table
	private void reseedSystemUrls(SQLiteDatabase db) {
		// The delete is required because seedSystemUrls inserts only into an empty table; the
		// other URL refresh steps use the same pair.
		db.delete("tele_health_system_url", null, null);
		seedSystemUrls(db);
	}

	// recreate the telehealth URL table
	private void refreshSystemUrls(SQLiteDatabase db) {
		db.delete("tele_health_system_url", null, null);
		seedSystemUrls(db);
	}

	// DB version 11
	private void migrateKetoneThresholds(SQLiteDatabase db) {
		// calculate new values
		float highMgdl = (Float) PreferencesUtils.getPreference(context, "KT_HIGH", DefaultThresholds.KT_HIGH);
		float lowMgdl = (Float) PreferencesUtils.getPreference(context, "KT_LOW", DefaultThresholds.KT_LOW);

		// Thresholds are divided by 30 to get the second unit, so a stored KT_HIGH of 300 gives
		// 10.0.
		float highMol = highMgdl / 30.0f;
		float lowMol = lowMgdl / 30.0f;
		String ketoneUnit = String.valueOf(PreferencesUtils.getPreference(context, "KETONE_UNIT", "1"));

		// roundUaValue is applied only when the KETONE_UNIT preference is not "1".
		if (!"1".equals(ketoneUnit)) {
			highMol = (float) GlucoseUtils.roundUaValue(highMol);
			lowMol = (float) GlucoseUtils.roundUaValue(lowMol);
		}
		// add KT_HIGH2, KT_LOW2
		String sql = String.format(Locale.US, " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_HIGH2', 2, '%.02f');", highMol);
		db.execSQL(sql);
		sql = String.format(Locale.US, " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_LOW2', 2, '%.02f');", lowMol);
		db.execSQL(sql);

		// update pref
		PreferencesUtils.savePreference(context, "KT_HIGH2", highMol);
		PreferencesUtils.savePreference(context, "KT_LOW2", lowMol);

		// update KT_HIGH, KT_LOW
		highMgdl = (float) GlucoseUtils.roundUaValue(highMol);
		lowMgdl = (float) GlucoseUtils.roundUaValue(lowMol);

		sql = String.format(Locale.US, " UPDATE setting SET conf_ft_value = '%.02f' WHERE conf_name = 'KT_HIGH';", highMgdl);
		db.execSQL(sql);

		sql = String.format(Locale.US, " UPDATE setting SET conf_ft_value = '%.02f' WHERE conf_name = 'KT_LOW';", lowMgdl);
		db.execSQL(sql);

		// update pref
		PreferencesUtils.savePreference(context, "KT_HIGH", highMgdl);
		PreferencesUtils.savePreference(context, "KT_LOW", lowMgdl);
	}

	// DB version 13: if the third site is selected, reset its telehealth URL to the default one
	private void fixTelehealthUrl(SQLiteDatabase db) {
		String url = PreferencesUtils.getPreference(context, "TELEHEALTH_URL", "").toString();
		String site = PreferencesUtils.getPreference(context, "TELEHEALTH_SITE_NAME", "").toString();

		// Only the preference changes, and only when the saved site matches the third region name
		// case-insensitively and its URL differs from the third gateway URL.
		if (site.equalsIgnoreCase(LocalDatabaseSchema.regionNames[2])) {
			if (!url.equalsIgnoreCase(LocalDatabaseSchema.gatewayUrls[2])) {
				PreferencesUtils.savePreference(context, "TELEHEALTH_URL", LocalDatabaseSchema.gatewayUrls[2]);
			}
		}
	}

	// 重装gateway 表
	private void reloadSystemUrls(SQLiteDatabase db) {
		db.delete("tele_health_system_url", null, null);
		seedSystemUrls(db);
	}

	// reset the status of all records
	private void resetRecordValues(SQLiteDatabase db) {
		RecordRepository recRepository = RecordRepository.getInstance(db, false);
		List<RecordEntity> listRecord = recRepository.getAllRecords();

		for (RecordEntity record : listRecord) {
			// Each record's current status is passed back through updateStatus, with the cast
			// narrowing it to int.
			recRepository.updateStatus(record.getId(), (int) record.getValue3());

		}
	}

	private void applyBaseSchema(SQLiteDatabase db) {
		db.execSQL(LocalDatabaseSchema.urlUpdateSql);
	}

	// reload the URL table, update the demo site URL and rewrite the primary flags
	private void migrateTelehealthToDemo(SQLiteDatabase db) {
		db.delete("tele_health_system_url", null, null);
		seedSystemUrls(db);
		// Both the saved and the temporary site settings are checked, and only an exact site-name
		// match rewrites the matching URL preference.
		String siteName = (String) PreferencesUtils.getPreference(context, "TELEHEALTH_SITE_NAME", "");
		if (siteName.equals("Example Demo")) {
			PreferencesUtils.savePreference(context, "TELEHEALTH_URL", "https://oauth.vendor.example/demosite/DeliverData/GatewayAPI.aspx");
		}

		siteName = (String) PreferencesUtils.getPreference((Context) context, "TEMP_TELEHEALTH_SITE_NAME", "");
		if (siteName.equals("Example Demo")) {
			PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_URL", "https://oauth.vendor.example/demosite/DeliverData/GatewayAPI.aspx");
		}
		RecordRepository recRepository = RecordRepository.getInstance(db, false);
		// For each primary flag value, every id returned for that value has the same flag written
		// back through updatePrimaryFlag.
		List<Integer> recordIds = recRepository.getIdsByType(RecordRepository.PrimaryFlag.notPrimary);
		for (Integer ID : recordIds) {
			recRepository.updatePrimaryFlag(ID, RecordRepository.PrimaryFlag.notPrimary);
		}
		recordIds = recRepository.getIdsByType(RecordRepository.PrimaryFlag.isPrimary);
		for (Integer ID : recordIds) {
			recRepository.updatePrimaryFlag(ID, RecordRepository.PrimaryFlag.isPrimary);
		}

	}


	/**
	 * Walks KT-type records in the order getRecordsByType returns them. The first time a value is
	 * more than 2.5 times the next one, the loop steps to that next record and starts converting:
	 * the value is copied to VALUE_1_BACKUP, then VALUE_1 becomes roundCholesterolTenth(value) ×
	 * 30 and REC_STATUS becomes 0. Conversion stops after a record whose successor is more than
	 * 2.5 times its value. Example: values 9, 3, 4, 12 convert 3 and 4 and leave 9 and 12.
	 */
	public void recalculateGlucoseBackups(SQLiteDatabase db) {
		RecordRepository recRepository = RecordRepository.getInstance(db, false);
		List<MeasurementRecord> glucoseRecords = recRepository.getRecordsByType(MeasureType.KT, false);
		int nSize = glucoseRecords.size();
		boolean hasFlag = false;
		for (int i = 0; i < nSize; i++) {
			if (i + 1 < nSize) {
				double d = glucoseRecords.get(i).getValue() / glucoseRecords.get(i + 1).getValue();
				// hasFlag marks that the first suspicious jump has been found
				if (d > 2.5 && hasFlag == false) {
					glucoseRecords.get(i + 1).getId();
					hasFlag = true;
					i++;
				}
				if (hasFlag) {
					double dFValue = GlucoseUtils.roundCholesterolTenth(glucoseRecords.get(i).getValue());
					dFValue *= 30;

					String sql = " UPDATE medical_record SET VALUE_1_BACKUP = " + String.valueOf(glucoseRecords.get(i).getValue())
							+ " WHERE M_TYPE = 92  and _ID = " + String.valueOf(glucoseRecords.get(i).getId());
					String sql2 = " UPDATE medical_record SET VALUE_1 = " + String.valueOf(dFValue)
							+ " ,REC_STATUS=0   WHERE M_TYPE = 92  and _ID = " + String.valueOf(glucoseRecords.get(i).getId());
					// The backup is written before VALUE_1 is replaced. Any failure of either
					// statement is ignored, and the walk continues with the next record.
					try {
						db.execSQL(sql);
						db.execSQL(sql2);
					} catch (Exception ignore) {
					}
					if (i + 1 < nSize && glucoseRecords.get(i + 1).getValue() / glucoseRecords.get(i).getValue() > 2.5) {
						return;
					} else {
						continue;
					}
				}
			} else {
				// The last record has no successor to compare with, so it is converted whenever
				// conversion is still under way.
				if (hasFlag) {
					double dFValue = GlucoseUtils.roundCholesterolTenth(glucoseRecords.get(i).getValue());
					dFValue *= 30;
					String sql = " UPDATE medical_record SET VALUE_1_BACKUP = " + String.valueOf(glucoseRecords.get(i).getValue())
							+ " WHERE M_TYPE = 92  and _ID = " + String.valueOf(glucoseRecords.get(i).getId());
					String sql2 = " UPDATE medical_record SET VALUE_1 = " + String.valueOf(dFValue)
							+ " ,REC_STATUS=0   WHERE M_TYPE = 92  and _ID = " + String.valueOf(glucoseRecords.get(i).getId());
					try {
						db.execSQL(sql);
						db.execSQL(sql2);
					} catch (Exception ignore) {

					}
				}
			}
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// The schema runs before seeding because both seed steps query tables that it creates.
		try {
			runInitialSql(db);
			seedSettings(db);
			seedSystemUrls(db);
		} catch (SQLException e) {
			Log.e("DbHelper", e.getMessage(), e);
			// Rethrowing lets SQLiteOpenHelper's surrounding transaction roll back, so the open
			// fails instead of leaving a half-built database.
			throw e;
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Each check is independent and they run in ascending order, so a database several
			// versions behind runs every step from its version upward. From version 10, for
			// example, every step from migrateKetoneThresholds onward runs.
			if (oldVersion < 5) {
				reseedSystemUrls(db);
			}
			if (oldVersion < 6) {
				reseedSettings(db);
			}
			if (oldVersion < 7) {
				createDiaryTable(db);
			}
			// This runs after the settings reseed for versions below 6, so that reseed cannot
			// delete the flag row inserted here.
			if (oldVersion < 8) {
				addNeedUpdateKetoneFlag(db);
			}
			if (oldVersion < 9) {
				refreshSystemUrls(db);
			}
			if (oldVersion < 10) {
				addRecordColumns(db);
			}
			if (oldVersion < 11) {
				migrateKetoneThresholds(db);
			}
			if (oldVersion < 12) {
				refreshSystemUrls(db);
			}
			if (oldVersion < 13) {
				fixTelehealthUrl(db);
			}
			if (oldVersion < 14) {
				refreshSystemUrls(db);
			}
			if (oldVersion <= 15) {
				reloadSystemUrls(db);
			}
			if (oldVersion <= 16) {
				resetRecordValues(db);
			}
			// SQLiteOpenHelper calls onUpgrade only when the stored version is below
			// DATABASE_VERSION, which is 19, so this check and the next one hold on every upgrade.
			if (oldVersion <= 18) {
				applyBaseSchema(db);
			}
			if (oldVersion <= 19) {
				migrateTelehealthToDemo(db);
			}
			// Runs the schema statements and seed steps against the upgraded database; tables that
			// already hold rows are not seeded again.
			onCreate(db);
		} catch (SQLException e) {
			Log.e("DbHelper", e.getMessage(), e);
			throw e;
		}
	}
}
