package com.elnetra.globe;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceWriter {
    /** Stores the value under the key in the default preferences; a null value removes the key. */
    public static void write(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
