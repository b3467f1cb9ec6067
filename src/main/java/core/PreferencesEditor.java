/*
 * Wraps one SharedPreferences.Editor, taken from the file when the wrapper is built. Each
 * putString, putLong and remove stages an edit and returns the same wrapper for chaining. The
 * staged edits reach the file together only when apply() runs.
 */
package core;

import android.content.SharedPreferences;

/**
 * Chained edits of one AppPreferences file; nothing is written before apply().
 */
public final class PreferencesEditor {
    public final SharedPreferences.Editor delegate;

    public PreferencesEditor(AppPreferences preferences) {
        this.delegate = preferences.delegate.edit();
    }

    public PreferencesEditor putString(String key, String value) {
        delegate.putString(key, value);
        return this;
    }

    public PreferencesEditor putLong(String key, long value) {
        delegate.putLong(key, value);
        return this;
    }

    public PreferencesEditor remove(String key) {
        delegate.remove(key);
        return this;
    }

    public void apply() {
        delegate.apply();
    }
}
