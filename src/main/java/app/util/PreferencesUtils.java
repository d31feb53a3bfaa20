/*
 * Reads and writes app settings in one private SharedPreferences file, choosing the stored type
 * from the runtime class of the default or value passed in. Only Boolean, Float, Integer, Long and
 * String are supported; other classes throw RuntimeException. savePreference uses commit, so each
 * write is saved to disk before the call returns.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A set of utility functions for dealing with Android SharedPreferences, which
 * we use for saving app configuration.
 */
public class PreferencesUtils {


	/**
	 * Checks if a certain preference exists.
	 * 
	 * @param key
	 *            The preference key.
	 */
	public static boolean hasPreference(Context context, String key) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
						Context.MODE_PRIVATE);
		return sharedPreferences.contains(key);
	}

	/**
	 * Retrieves a generic Object preference.
	 * 
	 * @param key
	 *            The preference key.
	 * @param defaultValue
	 *            Default value to provide if the preferenced is not stored.
	 */
	public static Object getPreference(Context context, String key,
			Object defaultValue) {
		// The type is picked from the default's exact class: false reads a boolean, "" reads a
		// string. A null default throws NullPointerException from getClass. Reading a key stored
		// under a different type makes SharedPreferences throw ClassCastException.
		if (defaultValue.getClass() == Boolean.class) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue.getClass() == Float.class) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			return sharedPreferences.getFloat(key, (Float) defaultValue);
		} else if (defaultValue.getClass() == Integer.class) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			return sharedPreferences.getInt(key, (Integer) defaultValue);
		} else if (defaultValue.getClass() == Long.class) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			return sharedPreferences.getLong(key, (Long) defaultValue);
		} else if (defaultValue.getClass() == String.class) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			return sharedPreferences.getString(key, (String) defaultValue);
		} else {
			throw new RuntimeException("Restore fail");
		}
	}

	/**
	 * Retrieves a String preference.
	 */
	public static String get(Context context, String key, String defaultValue) {
		// A null default cannot drive the type dispatch in getPreference, so the string is read
		// directly here, and null is returned when the key is absent.
		if (defaultValue == null) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			return sharedPreferences.getString(key, null);
		}
		return (String) getPreference(context, key, defaultValue);
	}

	/**
	 * Saves a generic Object preference.
	 * 
	 * @param key
	 *            The preference key.
	 * @param value
	 *            Value to save. If it's not one of the supported classes,
	 *            RuntimeException will be thrown.
	 */
	public static void savePreference(Context context, String key, Object value) {
		SharedPreferences.Editor sharedPreferencesEditor = null;
		// instanceof checks pick the editor method; a null value matches none of them and reaches
		// the RuntimeException below.
		if (value instanceof Boolean) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			sharedPreferencesEditor = sharedPreferences.edit().putBoolean(key,
					(Boolean) value);
		} else if (value instanceof Float) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			sharedPreferencesEditor = sharedPreferences.edit().putFloat(key,
					(Float) value);
		} else if (value instanceof Integer) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			sharedPreferencesEditor = sharedPreferences.edit().putInt(key,
					(Integer) value);
		} else if (value instanceof Long) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			sharedPreferencesEditor = sharedPreferences.edit().putLong(key,
					(Long) value);
		} else if (value instanceof String) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.cyrobex.tdlink.hm_preferences",
							Context.MODE_PRIVATE);
			sharedPreferencesEditor = sharedPreferences.edit().putString(key,
					(String) value);
		} else {
			throw new RuntimeException("Save fail");
		}
		// commit writes synchronously and blocks the calling thread until the value is stored.
		sharedPreferencesEditor.commit();
	}
}
