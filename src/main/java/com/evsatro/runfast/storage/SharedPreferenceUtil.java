/*
 * Keeps app settings in one private SharedPreferences file through static methods. init must run
 * first: it sets the shared preferences and the single editor that every put, clear and remove
 * call writes through with apply. Each get method reads with a fixed default. logout removes three
 * session keys, and saveGreyLevelFlg stores its flag only when the value is not empty.
 */
package com.evsatro.runfast.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatro.runfast.global.SPConst;

/**
 * DESC     SharedPreference操作工具类
 */
public class SharedPreferenceUtil {
    private static final String FILE_NAME = "runfast";
    private static SharedPreferences.Editor editor;
    private static SharedPreferences sharedPreferences;

    /**
     * Must be called before any other method, because the static fields stay null until then and
     * any read or write would throw a NullPointerException.
     */
    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this call already sees the new value.
        editor.putString(key, value).apply();
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as true, not false, so callers checking a flag that was never stored
        // get true.
        return getBoolean(key, true);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public static int getInt(String key) {
        // A missing key reads as 0.
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public static void clearValue(String key) {
        editor.remove(key).apply();
    }

    public static void clear() {
        editor.clear().apply();
    }

    /**
     * 退出登录，清理本地数据
     */
    public static void logout() {
        SharedPreferenceUtil.clearValue(SPConst.TOKEN);
        SharedPreferenceUtil.clearValue(SPConst.MERCHANT);
        SharedPreferenceUtil.clearValue(SPConst.ALIAS);
    }

    public static void saveGreyLevelFlg(String value) {
        // An empty string leaves the stored flag unchanged rather than overwriting it, and value
        // must be non-null because equals is called on it.
        if (!value.equals("")) {
            SharedPreferenceUtil.putString(SPConst.GREY_LEVEL_FLG, value);
        }
    }
}
