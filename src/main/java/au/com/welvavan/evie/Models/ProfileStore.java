package au.com.welvavan.evie.Models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored profile, one instance per app, kept in the app's SharedPreferences.
 */
public class ProfileStore {
    private static ProfileStore instance;

    private final Context app;
    private final SharedPreferences preferences;

    private ProfileStore(Context app) {
        this.app = app;
        preferences = app.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    public static synchronized ProfileStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new ProfileStore(app);
        }
        return instance;
    }

    /** The string stored under key, or an empty string when none is stored. */
    public String getValue(String key) {
        return preferences.getString(key, "");
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean("loggedIn", false);
    }
}
