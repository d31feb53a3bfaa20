package app.demo;

import android.os.Environment;

import java.lang.reflect.Field;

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
}
