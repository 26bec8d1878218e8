/*
 * Reads profile values from the same "profile" preferences file where ProfileIdProvider keeps
 * profileId, so getValue("profileId") can return that id as well.
 */
package au.com.welvavan.evie.Models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored profile, kept in the app's SharedPreferences.
 */
public class ProfileStore {
    private final SharedPreferences preferences;

    private ProfileStore(Context context) {
        preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    public static ProfileStore getInstance(Context context) {
        // Every call builds a new wrapper; it holds the application context, so it never keeps an
        // activity alive.
        return new ProfileStore(context.getApplicationContext());
    }

    /** The string stored under key, or an empty string when none is stored. */
    public String getValue(String key) {
        return preferences.getString(key, "");
    }

    public boolean isLoggedIn() {
        // Stays false until something writes loggedIn as true.
        return preferences.getBoolean("loggedIn", false);
    }
}
