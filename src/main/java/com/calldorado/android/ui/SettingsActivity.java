/*
 * Builds one checkbox per settings key at runtime, each showing a stored boolean from private
 * preferences and writing it back when toggled, so a later launch shows the saved state.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.callid.R;

/**
 * Shows the settings that the priority broadcast carries and keeps them in the "calldorado" preferences.
 */
public class SettingsActivity extends Activity {
    /**
     * The order must match the settings_labels string array, because each label is picked by the
     * same index; a shorter array would throw.
     */
    private static final String[] KEYS = {"wic", "wic_in_contacts", "redial", "redial_in_contacts", "missed_call",
            "missed_call_in_contacts", "completed_call", "completed_call_in_contacts", "unknown_caller", "location_enabled"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cdo_settings);
        LinearLayout list = findViewById(R.id.settings_list);
        String[] labels = getResources().getStringArray(R.array.settings_labels);
        SharedPreferences prefs = getSharedPreferences("calldorado", MODE_PRIVATE);
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(labels[i]);
            checkBox.setChecked(prefs.getBoolean(key, false));
            // apply makes the new value visible to later reads in this process at once while the
            // disk write happens in the background.
            checkBox.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean(key, checked).apply());
            list.addView(checkBox);
        }
    }
}
