package app.demo;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.util.DbHelper;

/**
 * Clears the app's database singletons so that each test opens its own database, and mounts the
 * external storage, as a phone has it (the app keeps its help content and exports there).
 */
public final class DbTestSupport {

	public static void resetSingletons() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<?> c : new Class<?>[]{DbHelper.class, RecordRepository.class, BloodStatsService.class, ItemRepository.class, DemoDataManager.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		BloodStatsService.cachedRecords.clear();
		BloodStatsService.cachedEntities.clear();
	}

	/** The singletons cleared, then the app's database opened afresh. */
	public static SQLiteDatabase openDatabase() throws Exception {
		resetSingletons();
		return DbHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
	}

	public static void closeDatabase() throws Exception {
		DbHelper.getInstance(RuntimeEnvironment.getApplication()).close();
		resetSingletons();
	}
}
