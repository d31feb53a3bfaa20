package app.demo;

import java.lang.reflect.Field;

import app.util.DbHelper;

/** Clears the app's database singletons so that each test opens its own database. */
final class DbTestSupport {

	static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[]{DbHelper.class, RecordRepository.class, BloodStatsService.class, ItemRepository.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		BloodStatsService.cachedRecords.clear();
		BloodStatsService.cachedEntities.clear();
	}
}
