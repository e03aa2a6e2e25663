/*
 * Static entry points that hand host-app requests to the calldorado SDK through SdkInstance,
 * CalldoradoPermissionHandler, SearchManager and broadcasts scoped to the app's own package.
 * Targeting is checked and stored; priority and re-engagement settings go out as broadcast extras.
 * A manual search first checks opt-in and then permissions, then calls performSearch.
 * performSearch enforces the per-minute limit, encrypts the number and broadcasts it. softCheck
 * logs missing IDs and probes for required classes by reflection, sharing the static errorMessage
 * with checkDependencies.
 */
package app.callid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calldorado.Calldorado;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.SettingsActivity;
import com.calldorado.manual_search.CDOPhoneNumber;
import com.calldorado.manual_search.CDOSearchProcessListener;
import com.calldorado.manual_search.LoadingActivity;
import com.calldorado.permissions.CalldoradoPermissionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Entry points for configuring the SDK: targeting, settings, priorities, re-engagement,
 * opt-in, manual search and a setup check.
 */
public class SdkLauncher {
    /**
     * Holds the class's simple name, "SdkLauncher", and is used as the tag for every SdkLogger
     * call here.
     */
    private static final String logTag = SdkLauncher.class.getSimpleName();
    /**
     * Shared mutable state written by both softCheck and checkDependencies. After softCheck it
     * holds the message from the last check that assigned it.
     */
    private static String errorMessage = "";

    /**
     * Validates and stores the developer supplied targeting parameters.
     *
     * @param context The context of the Application.
     * @param targetingParameters The targeting parameters relevant to the Application
     */
    public static void setTargeting(final Context context, final HashMap<Calldorado.TargetingOption, String> targetingParameters) {
        // The birthdate check and the gender check only log through Log.e. The map's values are
        // still copied unchanged into TargetingData below, whatever these checks find.
        if (targetingParameters != null && targetingParameters.get(Calldorado.TargetingOption.BirthDate) != null && DateParser.parse(targetingParameters.get(Calldorado.TargetingOption.BirthDate)) == null) {
            Log.e("CDO targeting", "Birthday cannot be parsed into a Calendar object. Please review the format of the birthday parameter");
        }
        String gender = targetingParameters == null ? null : targetingParameters.get(Calldorado.TargetingOption.Gender);
        // The comparison is exact and case-sensitive. For example, "Male" or "male " fails and is
        // logged, while "male" passes. A null gender, or a null map, skips the check.
        if (gender != null && !gender.equals("male") && !gender.equals("female")) {
            Log.e("CDO targeting", "Gender has to be either 'male' or 'female'. Please review the format of the gender parameter");
        }

        // Stays null when no map is given, so setTargeting is called with null rather than with an
        // empty TargetingData.
        TargetingData targetingData = null;
        if (targetingParameters != null) {
            targetingData = new TargetingData();
            targetingData.birthDate = targetingParameters.get(Calldorado.TargetingOption.BirthDate);
            targetingData.gender = targetingParameters.get(Calldorado.TargetingOption.Gender);
            targetingData.education = targetingParameters.get(Calldorado.TargetingOption.Education);
            targetingData.maritalStatus = targetingParameters.get(Calldorado.TargetingOption.MaritalStatus);
            targetingData.householdIncome = targetingParameters.get(Calldorado.TargetingOption.HouseholdIncome);
            targetingData.parentalStatus = targetingParameters.get(Calldorado.TargetingOption.ParentalStatus);
            targetingData.interests = targetingParameters.get(Calldorado.TargetingOption.Interests);
        }
        // The second argument marks these values as coming from "developer".
        SdkInstance.getInstance(context).getTargeting().setTargeting(targetingData, "developer");
    }

    /**
     * Opens the settings screen.
     *
     * @param activity The activity from which you want to launch SettingsActivity
     */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // NEW_TASK lets the settings screen start in its own task. CLEAR_TOP reuses an existing
        // SettingsActivity in that task by clearing what is above it. EXCLUDE_FROM_RECENTS keeps
        // the screen out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * Broadcasts the given screen priority settings to the app's own package.
     */
    public static void sendPriorityBroadcast(Context context, boolean wic, boolean wicInContacts, boolean redial, boolean redialInContacts,
                                             boolean missedCall, boolean missedCallInContacts, boolean completedCall,
                                             boolean completedCallInContacts, boolean unknownCaller, boolean locationEnabled) {
        Intent intent = new Intent();
        // Each boolean parameter goes out under a fixed snake_case extra key. A receiver must read
        // these exact keys to pick up the values.
        intent.setAction("com.calldorado.android.intent.PRIORITY");
        intent.putExtra("wic", wic);
        intent.putExtra("wic_in_contacts", wicInContacts);
        intent.putExtra("redial", redial);
        intent.putExtra("redial_in_contacts", redialInContacts);
        intent.putExtra("missed_call", missedCall);
        intent.putExtra("missed_call_in_contacts", missedCallInContacts);
        intent.putExtra("completed_call", completedCall);
        intent.putExtra("completed_call_in_contacts", completedCallInContacts);
        intent.putExtra("unknown_caller", unknownCaller);
        intent.putExtra("location_enabled", locationEnabled);
        // Restricting the broadcast to the application's package name means only receivers inside
        // this app are matched.
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts the content of a dynamic re-engagement to the app's own package.
     *
     * @param context           The context used to send the broadcast
     * @param reEngagementField The re-engagement content to send
     */
    public static void sendDynamicReEngagement(Context context, Calldorado.ReEngagementField reEngagementField) {
        Intent intent = new Intent();
        intent.setAction("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT");
        // The package is set before the extras, but the order does not matter. Delivery is limited
        // to this app's receivers in the same way as the priority broadcast.
        intent.setPackage(context.getApplicationContext().getPackageName());
        intent.putExtra("name", reEngagementField.getFieldName());
        intent.putExtra("url", reEngagementField.getDeeplinkUrl());
        intent.putExtra("message", reEngagementField.getMessage());
        intent.putExtra("image_id", reEngagementField.getImageId());
        intent.putExtra("image", reEngagementField.getImageByteArray());
        intent.putExtra("start_date", reEngagementField.getStartDate());
        intent.putExtra("end_date", reEngagementField.getEndDate());
        // The "from" extra tags the broadcast with the name of the operation that sent it.
        intent.putExtra("from", "setupDynamicReengagement");
        context.sendBroadcast(intent);
    }

    /**
     * Runs the standard setup with a server controlled opt-in.
     *
     * @param activity The Activity against which this operation should run
     */
    public static void initStandardSetup(Activity activity) {
        SdkLogger.debug(logTag, "running standard calldorado setup");
        // The false flag and the null callback are the values this call passes for a standard
        // setup. The opt-in presentation is left to the server through ServerControlled.
        CalldoradoPermissionHandler.initCalldorado(activity, false, Calldorado.OptInPresentationType.ServerControlled, null);
    }


    /**
     * Shows the stand-alone opt-in.
     *
     * @param activity The Activity against which this operation should run
     */
    public static void showOptIn(Activity activity, Calldorado.OptInPresentationType optInPresentationType) {
        // The same false and null arguments as the standard setup are used here. Only the
        // presentation type comes from the caller.
        CalldoradoPermissionHandler.showStandAloneOptin(activity, false, null, optInPresentationType);
    }


    /**
     * Runs a manual search for a phone number, asking for opt-in or permissions first when needed.
     *
     * @param activity    The activity from which a search should be executed
     * @param phoneNumber The phone number on which a search should be executed
     * @param listener    Notified about the search progress, may be null
     */
    public static void searchPhone(final Activity activity, final CDOPhoneNumber phoneNumber, final CDOSearchProcessListener listener) {
        // The search continues only when SearchValidator.validate returns false. On any other
        // result nothing below runs.
        if (!SearchValidator.validate(phoneNumber, listener)) {
            final ClientConfig config = SdkInstance.getInstance(activity).getConfig();

            // Set before either branch, so the permission handler is told that this request comes
            // from a search. This holds both on the opt-in path and on the permission path.
            CalldoradoPermissionHandler.setFromSearch(true);
            if (config.isOptInAccepted()) {
                SdkLogger.debug(logTag, "getCfgIsOptInAccepted..checking permissions");
                // Overlay permission is not needed for a manual search. If every other permission
                // is already held, the search runs at once with no prompt.
                if (CalldoradoPermissionHandler.haveAllPermissionsExceptOverlay()) {
                    performSearch(config, phoneNumber, activity, listener);
                } else {
                    // The search continues only from this callback, after the user has answered
                    // the permission prompt.
                    CalldoradoPermissionHandler.requestPermissionsWithoutOverlay(activity, new Calldorado.CalldoradoPermissionCallback() {
                        @Override
                        public void onInitDone(String[] permissionNames, int[] permissionResponse) {

                            SdkLogger.debug(logTag, "permissionNames=" + Arrays.toString(permissionNames) + ", permissionResponse=" + Arrays.toString(permissionResponse));

                            boolean permissionDontAskAgain = false;
                            boolean permissionDenied = false;
                            String currentPermission = null;

                            // response 2: denied with "don't ask again", response 1: denied
                            for (int i = 0; i < permissionResponse.length; i++) {
                                // Only the first non-granted entry is recorded, because each
                                // branch breaks out of the loop. For example, responses [0, 1, 2]
                                // stop at index 1 and report a plain denial for the second name.
                                // The "don't ask again" entry at index 2 is never reached.
                                if (permissionResponse[i] == 2) {
                                    currentPermission = permissionNames[i];
                                    SdkLogger.debug(logTag, "Permission denied dont ask = " + currentPermission);
                                    permissionDontAskAgain = true;
                                    break;
                                }
                                if (permissionResponse[i] == 1) {
                                    currentPermission = permissionNames[i];
                                    SdkLogger.debug(logTag, "Permission denied = " + currentPermission);
                                    permissionDenied = true;
                                    break;
                                }
                            }
                            // The listener is registered before setError runs, so it is already
                            // held by SearchManager when the error is recorded.
                            if (listener != null) SearchManager.getInstance(activity).addListener(listener);
                            if (permissionDontAskAgain) {
                                SearchManager.getInstance(activity).setError("ERROR_NEED_PERMISSION_CANT_ASK_AGAIN = " + currentPermission);
                            } else if (permissionDenied) {
                                SearchManager.getInstance(activity).setError("ERROR_NEED_PERMISSION = " + currentPermission);
                            } else {
                                // Reached only when no entry had response 1 or 2, which includes
                                // an empty response array.
                                performSearch(config, phoneNumber, activity, listener);
                                SdkLogger.info(logTag, "Search opt-in accepted");
                            }
                        }
                    });
                }
            } else {
                SdkLogger.info(logTag, "Search opt-in not accepted");

                // Clears the shown flag so the opt-in can be presented again. commit writes
                // synchronously, so the flag is stored before startCalldorado is called.
                activity.getSharedPreferences("calldorado", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("optInHasBeenShown", false)
                        .commit();
                // The opt-in result arrives through this callback. Success runs the same
                // performSearch path as the accepted branch, and failure is passed only to a
                // non-null listener.
                Calldorado.startCalldorado(activity, null, new Calldorado.CalldoradoFullCallback() {
                    @Override
                    public void onInitDone(boolean success, String[] permissionNames, int[] permissionResponse) {
                        SdkLogger.info(logTag, "Search onInitDone" + success);
                        if (success) {
                            performSearch(config, phoneNumber, activity, listener);
                        } else {
                            if (listener != null) listener.onSearchFailed("ERROR_OPT_IN_NOT_ACCTEPTED");
                        }
                    }
                });
            }
        }
    }


    /**
     * Broadcasts an encrypted search request, unless the per-minute search limit is reached.
     *
     * @param config on which the search can be run
     * @param phoneNumber the phone number on which a search should run
     * @param activity from which the search should run
     * @param listener notified about the search, may be null
     */
    private static void performSearch(final ClientConfig config, final CDOPhoneNumber phoneNumber, final Activity activity, final CDOSearchProcessListener listener) {
        // isSearchAllowed gates the search against the per-minute limit. When it returns false, no
        // intent is built and nothing is recorded in history.
        if (config.isSearchAllowed()) {
            Intent intent = new Intent();
            // A fresh IV is generated for each search and sent in the same intent as the
            // ciphertext, so the receiver can decrypt with it.
            byte[] iv = SearchCrypto.generateIv();
            // getBytes uses the platform default charset. The ciphertext is then turned into a
            // string by PhoneEncoder.encode before it is put in the extra.
            byte[] encryptedPhoneNumber = SearchCrypto.encrypt(phoneNumber.getPhoneNumber().getBytes(), iv);
            intent.putExtra("iv", iv);
            intent.putExtra("phone", PhoneEncoder.encode(encryptedPhoneNumber));
            intent.putExtra("isAb", false);
            intent.putExtra("manualSearch", true);
            intent.setAction("com.calldorado.android.intent.SEARCH");
            intent.setPackage(activity.getPackageName());


            // With no listener, LoadingActivity is started so the caller still gets on-screen
            // progress. With a listener, progress is reported to it through SearchManager instead.
            if (listener == null) {
                Intent loadingIntent = new Intent(activity, LoadingActivity.class);
                activity.startActivity(loadingIntent);
            } else {
                SearchManager.getInstance(activity).addListener(listener);
            }

            // The number is recorded in SearchManager and in SearchHistory before the broadcast is
            // sent. Both are up to date by the time a receiver handles the search.
            SearchManager.getInstance(activity).addPhoneNumber(phoneNumber.getPhoneNumber());
            SearchHistory searchHistory = new SearchHistory(activity);
            searchHistory.addEntry(phoneNumber.getPhoneNumber());
            activity.sendBroadcast(intent);
        } else {
            try {
                // The message includes the configured per-minute limit. The stack trace is
                // printed, and then only a non-null listener gets the error code.
                throw new Exception("Search too fast - limited to " + config.getSearchLimitPerMinute() + " a minute.");
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onSearchFailed("ERROR_SEARCH_LIMIT_PER_MINUTE_REACHED");
            }
        }
    }

    /**
     * Checks the configured IDs and the presence of required libraries, logging what is missing.
     *
     * @param activity from which this soft check should be run
     */
    public static void softCheck(Activity activity) {
        SdkInstance sdkInstance = SdkInstance.getInstance(activity);
        String accountId = sdkInstance.getConfig().getAccountId();
        String apId = sdkInstance.getConfig().getApId();
        SdkLogger.debug(logTag, "SoftCheck()   accountId = " + accountId + ",      apId = " + apId);
        // A null or empty value in either ID triggers the warning. The message names the app
        // through XMLAttributes and warns that the IDs may be set up wrongly.
        if (accountId == null || accountId.isEmpty() || apId == null || apId.isEmpty()) {
            SdkLogger.warning("Calldorado", "Unless running " + XMLAttributes.getInstance(activity).getAppName() + " for the first time, " +
                    "please check Build.Gradle for having setup Calldorado IDs correctly.");
        }
        // Runs before the support-library probes. Their messages, when assigned, overwrite
        // whatever checkDependencies left in errorMessage.
        checkDependencies();
        // Probes for the v7 RecyclerView class by name. The second argument is only used in the
        // log line.
        if (!isClassPresent("android.support.v7.widget.RecyclerView", "recyclerview")) {
            errorMessage = "Calldorado Exception: RecyclerView is not available. Please add library ../recyclerview to project";
            try {
                throw new RuntimeException(errorMessage);
            } catch (Exception ignored) {
            }
        }

        // Checks for the appcompat R class in the same way as the RecyclerView probe.
        if (!isClassPresent("android.support.v7.appcompat.R", "appcompat_v7")) {
            errorMessage = "Calldorado Exception: AppCompat_v7 is not available. Please add library ../appcompat_v7 to project";
            try {
                throw new RuntimeException(errorMessage);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a list of "name:version" strings and cuts each one into a provider name and a version
     * suffix. It then checks one known class per provider and logs a warning with the matching
     * build line when that class cannot be loaded.
     */
    private static void checkDependencies() {
        // Cleared at the start of each run. The loop assigns it again for every dependency,
        // including unknown ones, so after the loop it holds the last dependency's message.
        errorMessage = "";
        List<String> adDependencies = Arrays.asList("dfp:9.4.0", "facebook:4.15.0");
        List<String> phoneNumberDependencies = Arrays.asList("libphonenumber:7.2.5");

        ArrayList<String> dependencyList = new ArrayList<>();
        dependencyList.addAll(adDependencies);
        dependencyList.addAll(phoneNumberDependencies);
        SdkLogger.debug(logTag, "dependencyList.size() = " + dependencyList.size() + ",     dependencyList = " + dependencyList.toString());

        for (String dependency : dependencyList) {
            String dependencyVersionNumber = "";
            boolean classPresent = true;
            if (dependency != null && dependency.contains(":")) {
                // version suffix including the colon, e.g. ":9.4.0"
                dependencyVersionNumber = dependency.substring(dependency.indexOf(":"));
            }
            // Prefix matching reduces each entry to its bare provider name. For example,
            // "facebook:4.15.0" becomes "facebook". An entry matching no prefix keeps its full
            // string and falls to the default case.
            if (dependency.startsWith("facebook")) {
                dependency = "facebook";
            } else if (dependency.startsWith("dfp")) {
                dependency = "dfp";
            } else if (dependency.startsWith("mopub")) {
                dependency = "mopub";
            } else if (dependency.startsWith("pubnative")) {
                dependency = "pubnative";
            } else if (dependency.startsWith("inmobinative")) {
                dependency = "inmobinative";
            } else if (dependency.startsWith("smaato")) {
                dependency = "smaato";
            } else if (dependency.startsWith("libphonenumber")) {
                dependency = "libphonenumber";
            } else if (dependency.startsWith("flurry")) {
                dependency = "flurry";
            }
            SdkLogger.debug(logTag, "dependency name = " + dependency);

            // Each case sets a ready-to-paste build line and probes one class that marks the
            // library as present. The warning below fires only when that probe fails.
            switch (dependency) {
                case "facebook":
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'com.facebook.android:audience-network-sdk" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("com.facebook.ads.NativeAd", dependency);
                    break;
                case "dfp":
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'com.google.android.gms:play-services-ads" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("com.google.android.gms.ads.doubleclick.PublisherAdView", dependency);
                    break;
                case "mopub":
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'com.mopub:mopub-sdk-banner" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("com.mopub.mobileads.MoPubView", dependency);
                    break;
                case "pubnative":
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'net.pubnative:library" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("net.pubnative.library.request.model.PubnativeAdModel", dependency);
                    break;
                case "inmobinative":
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'com.inmobi.monetization:inmobi-ads" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("com.inmobi.ads.InMobiBanner", dependency);
                    break;
                case "smaato":
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'com.smaato:soma" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("com.smaato.soma.BannerView", dependency);
                    break;
                case "libphonenumber":
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'com.googlecode.libphonenumber:libphonenumber" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("com.google.i18n.phonenumbers.PhoneNumberUtil", dependency);
                    break;
                case "flurry":
                    // This case builds a message with two coordinates, both using the same version
                    // suffix.
                    errorMessage = "Missing dependency discovered. Please add following dependency to Gradle file: compile 'com.flurry.android:ads" + dependencyVersionNumber + "' and " + " compile 'com.flurry.android:analytics" + dependencyVersionNumber + "'";
                    classPresent = isClassPresent("com.flurry.android.FlurryAgent", dependency);
                    break;
                default:
                    // An unknown provider is treated as present, so its message is stored in
                    // errorMessage but never logged.
                    classPresent = true;
                    errorMessage = "Unknown dependency. A case for this particular dependency should be set up by the Calldorado team. Provider = " + dependency;
                    break;
            }
            // Logs the message through SdkLogger.warning. The exception thrown and caught after
            // that does not leave this method.
            if (!classPresent)  {
                SdkLogger.warning(logTag, "Exception thrown: " + errorMessage);
                try {
                    throw new RuntimeException(errorMessage);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Class.forName loads and initialises the named class, and any Exception, such as
     * ClassNotFoundException, yields false. Throwables that are not Exceptions, such as
     * LinkageError, are not caught here.
     */
    private static boolean isClassPresent(String className, String dependencyName) {
        try {
            SdkLogger.debug(logTag, "Testing for dependency: " + dependencyName + " by checking presence of class: " + className);
            Class.forName(className);
            return true;
        } catch (Exception e) {
            SdkLogger.debug(logTag, "Failed to find local class: " + className);
            return false;
        }
    }
}
