package com.calldorado.manual_search;

import android.app.Activity;
import android.os.Bundle;

import app.callid.R;

/**
 * Shown while a search that has no listener runs.
 */
public class LoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It only shows the layout, and nothing here finishes it.
        setContentView(R.layout.cdo_loading);
    }
}
