package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes the app's settings to its default shared preferences.
 */
public class PrefsUtil {

    public static void putBoolean(Context context, String key, boolean value) {
        // commit writes at once and blocks until the setting is saved.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
