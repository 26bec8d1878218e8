/*
 * Gives one id per install: the first call makes a random UUID and stores it, and later calls read
 * it back. Because the method is static synchronized, it locks the class, so two first calls in
 * this process cannot make two different ids.
 */
package au.com.welvavan.evie.Models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's profile id: a random UUID made on first use and kept in SharedPreferences.
 */
public class ProfileIdProvider {
    public static synchronized String getProfileId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String id = preferences.getString("profileId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() updates the in-memory preferences at once, so the next call sees the id even
            // before the disk write finishes.
            preferences.edit().putString("profileId", id).apply();
        }
        return id;
    }
}
