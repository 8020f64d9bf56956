/*
 * Wraps one private SharedPreferences file. Each put commits synchronously, and missing keys read
 * as "", 0 or false.
 */
package com.app.share;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private Context context;
    private SharedPreferences readPrefs;
    private SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        this.context = context;
        readPrefs = this.context.getSharedPreferences("lkbdata",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // One editor is reused for every write; each put commits immediately instead of batching.
        editor = readPrefs.edit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getString(String key) {
        return readPrefs.getString(key, "");
    }

    public int getInt(String key) {
        return readPrefs.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return readPrefs.getBoolean(key, false);
    }

    /**
     * Removes every key in the file, including the saved session.
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }
}
