/*
 * Reads and writes the opt-in answer and a per-minute search throttle in private preferences, and
 * reads account identifiers from the host app's manifest meta-data; hasOptInBeenShown turns true
 * only after setOptInAccepted has stored an answer.
 */
package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's configuration, kept in the "calldorado" preferences and the host app's manifest.
 */
public class ClientConfig {
    private static final int SEARCH_LIMIT_PER_MINUTE = 5;
    private final Context context;
    private final SharedPreferences prefs;

    public ClientConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE);
    }

    public boolean isOptInAccepted() {
        return prefs.getBoolean("optInAccepted", false);
    }

    public boolean hasOptInBeenShown() {
        return prefs.getBoolean("optInHasBeenShown", false);
    }

    /**
     * Stores the user's answer to the opt-in, which has then been shown.
     */
    public void setOptInAccepted(boolean accepted) {
        prefs.edit().putBoolean("optInHasBeenShown", true).putBoolean("optInAccepted", accepted).commit();
    }

    /**
     * Counts this search when fewer than the limit were allowed in the last minute.
     */
    public boolean isSearchAllowed() {
        // Timestamps are kept as comma-separated milliseconds, and each call rebuilds the list
        // from entries younger than 60 seconds so older ones drop out; with the limit of 5 and
        // stamps 10, 20, 30, 40 and 50 seconds old, count reaches 5 and the call refuses without
        // writing.
        long now = System.currentTimeMillis();
        StringBuilder recent = new StringBuilder();
        int count = 0;
        for (String time : prefs.getString("searchTimes", "").split(",")) {
            if (!time.isEmpty() && now - Long.parseLong(time) < 60000) {
                recent.append(time).append(',');
                count++;
            }
        }
        if (count >= getSearchLimitPerMinute()) {
            return false;
        }
        // Only an allowed search is recorded, and the comma left after each kept stamp separates
        // them from now.
        prefs.edit().putString("searchTimes", recent.append(now).toString()).commit();
        return true;
    }

    public int getSearchLimitPerMinute() {
        return SEARCH_LIMIT_PER_MINUTE;
    }

    public String getAccountId() {
        return getMetaData("app.callid.ACCOUNT_ID");
    }

    public String getApId() {
        return getMetaData("app.callid.AP_ID");
    }

    private String getMetaData(String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An absent meta-data bundle or key, or a package that cannot be found, gives null
            // rather than an exception.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
