package com.calldorado.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calldorado.Calldorado;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.callid.R;
import app.callid.SdkInstance;

/**
 * The opt-in and the runtime permissions that the SDK needs.
 */
public class CalldoradoPermissionHandler {
    /** The runtime permissions that the SDK asks for, the draw-over-other-apps one left out. */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
    /**
     * This flag only adds the search note to the opt-in text. done and onPermissionsResult clear
     * it, so the note does not carry over to later prompts.
     */
    private static boolean fromSearch;
    /**
     * Only one request is tracked. A second request before the answer replaces this callback, and
     * the first caller is never told.
     */
    private static Calldorado.CalldoradoPermissionCallback permissionCallback;

    /**
     * Tells the opt-in that a search waits on its answer.
     */
    public static void setFromSearch(boolean fromSearch) {
        CalldoradoPermissionHandler.fromSearch = fromSearch;
    }

    /**
     * The standard setup: shows the opt-in when it has not been shown, and once it is accepted asks for the
     * missing permissions.
     *
     * @param callback Gets the result, may be null
     */
    public static void initCalldorado(Activity activity, boolean b, Calldorado.OptInPresentationType optInPresentationType,
                                      Calldorado.CalldoradoFullCallback callback) {
        // After any answer the dialog is not shown again here; the stored answer is reused.
        ClientConfig config = SdkInstance.getInstance(activity).getConfig();
        if (config.hasOptInBeenShown()) {
            afterOptIn(activity, config.isOptInAccepted(), callback);
        } else {
            // The callback waits until the dialog is answered, because the dialog cannot be
            // cancelled.
            showOptIn(activity, accepted -> afterOptIn(activity, accepted, callback));
        }
    }

    /**
     * Shows the opt-in now, whether it has been shown before or not.
     *
     * @param callback Gets the answer, may be null
     */
    public static void showStandAloneOptin(Activity activity, boolean b, Calldorado.CalldoradoFullCallback callback,
                                           Calldorado.OptInPresentationType optInPresentationType) {
        // No permissions are asked here, so the callback always gets empty arrays.
        showOptIn(activity, accepted -> done(callback, accepted, new String[0], new int[0]));
    }

    /**
     * Covers READ_PHONE_STATE and READ_CONTACTS only.
     */
    public static boolean haveAllPermissionsExceptOverlay() {
        return getMissingPermissions().isEmpty();
    }

    /**
     * Asks the user for the missing permissions through PermissionActivity.
     *
     * @param callback Gets the names asked for and, per name, 0 granted, 1 denied, 2 denied with "don't ask again"
     */
    public static void requestPermissionsWithoutOverlay(Activity activity, Calldorado.CalldoradoPermissionCallback callback) {
        permissionCallback = callback;
        // Only missing permissions are passed, so granted ones are not asked again.
        activity.startActivity(new Intent(activity, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, getMissingPermissions().toArray(new String[0])));
    }

    static void onPermissionsResult(String[] permissionNames, int[] permissionResponse) {
        // The callback is read and cleared before it runs, so a callback that starts a new request
        // keeps its own callback.
        Calldorado.CalldoradoPermissionCallback callback = permissionCallback;
        permissionCallback = null;
        fromSearch = false;
        if (callback != null) {
            callback.onInitDone(permissionNames, permissionResponse);
        }
    }

    private static List<String> getMissingPermissions() {
        // A null context relies on an instance made earlier with a context. Before that,
        // getInstance returns null and this line throws.
        Context context = SdkInstance.getInstance(null).getContext();
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private static void afterOptIn(Activity activity, boolean accepted, Calldorado.CalldoradoFullCallback callback) {
        if (!accepted) {
            done(callback, false, new String[0], new int[0]);
        } else if (haveAllPermissionsExceptOverlay()) {
            done(callback, true, new String[0], new int[0]);
        } else {
            // success stays true even when permissions are denied; the denials show in the arrays.
            requestPermissionsWithoutOverlay(activity, (names, responses) -> done(callback, true, names, responses));
        }
    }

    private static void done(Calldorado.CalldoradoFullCallback callback, boolean success, String[] permissionNames, int[] permissionResponse) {
        // The flag is cleared before the callback runs, so a prompt the callback opens carries no
        // search note.
        fromSearch = false;
        if (callback != null) {
            callback.onInitDone(success, permissionNames, permissionResponse);
        }
    }

    /**
     * Shows the opt-in dialog; either answer is stored and handed on.
     */
    private static void showOptIn(Activity activity, Consumer<Boolean> answer) {
        ClientConfig config = SdkInstance.getInstance(activity).getConfig();
        String appName = XMLAttributes.getInstance(activity).getAppName();
        String message = activity.getString(R.string.optin_message, appName);
        // The search note is added only while a search waits on this answer.
        if (fromSearch) {
            message += "\n\n" + activity.getString(R.string.optin_search);
        }
        DialogInterface.OnClickListener onAnswer = (dialog, which) -> {
            // Only the positive button accepts. Since the dialog cannot be cancelled, the user
            // must press one of the two buttons.
            boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
            // The answer is stored before it is handed on, so the callback already sees it in
            // ClientConfig.
            config.setOptInAccepted(accepted);
            answer.accept(accepted);
        };
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, onAnswer)
                .setNegativeButton(R.string.decline, onAnswer)
                .show();
    }
}
