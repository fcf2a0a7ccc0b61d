/*
 * Wraps the app's private SharedPreferences file, named after the package; each call fetches it
 * from the given Context, so instances hold no state.
 */
package app.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps strings and ints in the app's SharedPreferences.
 */
public class LocalStorage {

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void saveString(Context context, String key, String value) {
        // apply() saves in the background; reads in the same process see the new value at once.
        preferences(context).edit().putString(key, value).apply();
    }

    public void saveInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Returns the string stored under key, or null when there is none.
     */
    public String load(Context context, String key) {
        return preferences(context).getString(key, null);
    }
}
