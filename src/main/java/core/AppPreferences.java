package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file; delegate is the file itself.
 */
public final class AppPreferences {
    public final SharedPreferences delegate;

    private AppPreferences(SharedPreferences delegate) {
        this.delegate = delegate;
    }

    public static AppPreferences open(Context context, String name) {
        return new AppPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * A stored null reads as the default.
     */
    public String getString(String key, String defaultValue) {
        String value = delegate.getString(key, defaultValue);
        return value == null ? defaultValue : value;
    }
}
