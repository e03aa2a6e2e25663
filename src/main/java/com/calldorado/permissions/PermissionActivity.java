package com.calldorado.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the user for the permissions it is started with and hands the answers to CalldoradoPermissionHandler.
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity does not request the permissions a second time.
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted entries stay 0, the int default. An empty grantResults gives an empty array.
        int[] responses = new int[grantResults.length];
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Without a rationale to show, the user chose "don't ask again".
                responses[i] = shouldShowRequestPermissionRationale(permissions[i]) ? 1 : 2;
            }
        }
        // The activity closes before the handler's callback, which may start another screen.
        finish();
        CalldoradoPermissionHandler.onPermissionsResult(permissions, responses);
    }
}
