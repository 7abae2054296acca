/*
 * Reads and writes named string and int values in one private preferences file, kept apart from
 * StorageUtil's file. The font size methods only pass through to the string overloads.
 */
package com.zalsatec.mezmur.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings file: the selected tab, the ad counters and the prayer books' font
 * size.
 */
public class SharedPreferencesUtil {
    private static final String PREFERENCES_FILE = "com.zalsatec.mezmur.SETTINGS";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static void saveSharedSetting(Context context, String settingName, String settingValue) {
        // apply changes the values in memory at once and writes them to disk in the background, so
        // a read right after sees the new value.
        getPreferences(context).edit().putString(settingName, settingValue).apply();
    }

    public static void saveSharedSetting(Context context, String settingName, int settingValue) {
        // A key saved as an int must be read with the int overload; reading it as a string throws
        // ClassCastException.
        getPreferences(context).edit().putInt(settingName, settingValue).apply();
    }

    public static String readSharedSetting(Context context, String settingName, String defaultValue) {
        return getPreferences(context).getString(settingName, defaultValue);
    }

    public static int readSharedSetting(Context context, String settingName, int defaultValue) {
        // The default is returned when the key has never been saved.
        return getPreferences(context).getInt(settingName, defaultValue);
    }

    public static void storeFontSize(Context context, String key, String fontSize) {
        // Stored as a string under the key the caller gives, so each prayer book screen can keep
        // its own size.
        saveSharedSetting(context, key, fontSize);
    }

    public static String getFontSize(Context context, String key, String defaultValue) {
        return readSharedSetting(context, key, defaultValue);
    }
}
