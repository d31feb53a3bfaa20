/*
 * Checks PreferencesUtils's typed store. Booleans, floats, ints, longs and strings are saved and
 * read back by key, with the type of the default deciding how a value is read. The values sit in
 * the app's default SharedPreferences file. Saving or reading a double throws a RuntimeException
 * with a fixed message.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storesAndReadsEachTypeUnderItsKey() {
		// A missing key is reported absent and reads back as the given default.
		assertFalse(PreferencesUtils.hasPreference(context, "DEMO_MODE"));
		assertEquals(false, PreferencesUtils.getPreference(context, "DEMO_MODE", false));

		PreferencesUtils.savePreference(context, "DEMO_MODE", true);
		PreferencesUtils.savePreference(context, "KT_LOW", 0.6f);
		PreferencesUtils.savePreference(context, "lastedDayScaleResourId_BG", 7);
		PreferencesUtils.savePreference(context, "LAST_SYNC", 1766000000000L);
		PreferencesUtils.savePreference(context, "USERID", "patient01");

		assertTrue(PreferencesUtils.hasPreference(context, "DEMO_MODE"));
		assertEquals(true, PreferencesUtils.getPreference(context, "DEMO_MODE", false));
		assertEquals(0.6f, (Float) PreferencesUtils.getPreference(context, "KT_LOW", 0f), 0f);
		// An int default reads an int, and a long default reads a long.
		assertEquals(7, PreferencesUtils.getPreference(context, "lastedDayScaleResourId_BG", 0));
		assertEquals(1766000000000L, PreferencesUtils.getPreference(context, "LAST_SYNC", 0L));
		assertEquals("patient01", PreferencesUtils.get(context, "USERID", ""));
		// A key that was never saved returns the default "".
		assertEquals("", PreferencesUtils.get(context, "PASSWORD", ""));
		// the values live in the app's preference file, where other code reads them too
		assertEquals("patient01", context.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
				Context.MODE_PRIVATE).getString("USERID", null));
	}

	@Test
	public void refusesTypesItCannotStore() {
		try {
			// Doubles cannot be stored, so saving one throws "Save fail".
			PreferencesUtils.savePreference(context, "SCALE", 1.5d);
			// fail() throws AssertionError, which is not a RuntimeException, so the catch below
			// does not swallow it.
			fail();
		} catch (RuntimeException e) {
			assertEquals("Save fail", e.getMessage());
		}
		try {
			// A double default cannot be read either, and throws "Restore fail".
			PreferencesUtils.getPreference(context, "SCALE", 1.5d);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Restore fail", e.getMessage());
		}
	}
}
