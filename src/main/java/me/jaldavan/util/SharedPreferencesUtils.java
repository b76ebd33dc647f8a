/*
 * Wraps named SharedPreferences files in static get and put pairs for strings, booleans, ints and
 * longs. Each call looks up the named file through App.appContext, so that context must be set
 * first. Each put opens its own editor and commits it before returning, so a read right after a
 * put sees the new value.
 */
package me.jaldavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import me.jaldavan.App;

/**
 * SharedPreferences工具类
 */
public class SharedPreferencesUtils {
	
	private static SharedPreferences getSharedPre(String preferencesName){
		// MODE_PRIVATE keeps the file readable only by this app, and a given name always maps to
		// the same file.
		return App.appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	public static void putString(String preferencesName, String key, String value) {
		Editor editor = getSharedPre(preferencesName).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getString(String preferencesName, String key, String defValue) {
		return getSharedPre(preferencesName).getString(key, defValue);
	}

	public static void putBoolean(String preferencesName, String key, boolean value) {
		Editor editor = getSharedPre(preferencesName).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean getBoolean(String preferencesName, String key, boolean defValue) {
		return getSharedPre(preferencesName).getBoolean(key, defValue);
	}

	public static void putInt(String preferencesName, String key, int value) {
		Editor editor = getSharedPre(preferencesName).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static int getInt(String preferencesName, String key, int defValue) {
		return getSharedPre(preferencesName).getInt(key, defValue);
	}
	
	public static void putLong(String preferencesName, String key, long value) {
		Editor editor = getSharedPre(preferencesName).edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static Long getLong(String preferencesName, String key, long defValue) {
		// The primitive is boxed into a Long, so the result is never null.
		return getSharedPre(preferencesName).getLong(key, defValue);
	}

}
