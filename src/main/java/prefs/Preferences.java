/*
 * Static access to the app's default shared preferences for the agreement flag and the chosen
 * language, plus one in-memory flag. Each call fetches the preferences object again, so no
 * instance or cached state is kept.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored flags, in its default shared preferences
 */
public class Preferences {

    /**
     * Held in memory only, never persisted, so it starts false again in a new process.
     */
    private static boolean introRunning;

    public static void setIntroRunning(boolean running) {
        introRunning = running;
    }

    public static boolean isAgreed(Context context) {
        // False when the key was never written.
        return store(context).getBoolean("agreed", false);
    }

    public static void setAgreed(Context context, boolean agreed) {
        // apply() writes to disk asynchronously, but the new value is visible to the next read at
        // once.
        store(context).edit().putBoolean("agreed", agreed).apply();
    }

    /**
     * Language the user chose for the app, or null
     */
    public static String getLanguage(Context context) {
        // Null until setLanguage has stored a value.
        return store(context).getString("language", null);
    }

    public static void setLanguage(Context context, String language) {
        store(context).edit().putString("language", language).apply();
    }

    private static SharedPreferences store(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
