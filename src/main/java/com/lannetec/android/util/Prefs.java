package com.lannetec.android.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String values kept in the default SharedPreferences. The key is the text of a string resource.
 */
public class Prefs {

    /**
     * Returns the stored value, or null when none was stored.
     */
    public static String getStringProperty(Context context, int keyRes) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(keyRes), null);
    }

    public static void setStringProperty(Context context, int keyRes, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(keyRes), value)
                .apply();
    }
}
