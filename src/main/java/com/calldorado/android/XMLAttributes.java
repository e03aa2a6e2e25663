/*
 * Wraps the application context to read details of the host app; getInstance builds a new object
 * on each call.
 */
package com.calldorado.android;

import android.content.Context;

/**
 * Attributes of the host app.
 */
public class XMLAttributes {
    private final Context context;

    private XMLAttributes(Context context) {
        this.context = context;
    }

    public static XMLAttributes getInstance(Context context) {
        return new XMLAttributes(context.getApplicationContext());
    }

    /**
     * @return the app's label
     */
    public String getAppName() {
        // loadLabel needs the package manager to resolve the label, which is why the context's one
        // is passed in.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
