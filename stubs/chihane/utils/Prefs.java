// Replacement for the chihane utility library, which no registry serves.
package chihane.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class Prefs {

    public static String get(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
