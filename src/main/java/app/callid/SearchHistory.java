/*
 * Keeps searched phone numbers as one JSON array string under a single preferences key, newest
 * first, rewriting the whole array on every add.
 */
package app.callid;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The searched numbers, newest first, kept in the "calldorado" preferences.
 */
public class SearchHistory {
    private final SharedPreferences prefs;

    public SearchHistory(Context context) {
        prefs = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE);
    }

    public void addEntry(String phoneNumber) {
        // The new number is placed first and the stored ones are appended after it, so index 0 is
        // always the latest, and a number searched twice appears twice.
        JSONArray entries = new JSONArray().put(phoneNumber);
        try {
            JSONArray older = new JSONArray(prefs.getString("searchHistory", "[]"));
            for (int i = 0; i < older.length(); i++) {
                entries.put(older.getString(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("searchHistory", entries.toString()).commit();
    }
}
