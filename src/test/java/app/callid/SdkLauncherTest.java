/*
 * Robolectric tests that drive the SDK's public entry points and check their effects on the shared
 * preferences file, sent broadcasts, started activities, shown dialogs and the log. Search tests
 * combine opt-in state, granted permissions and whether a listener is passed to reach each branch:
 * invalid number, throttling, opt-in prompt, permission request and an encrypted broadcast.
 */
package app.callid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calldorado.Calldorado;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ui.SettingsActivity;
import com.calldorado.manual_search.CDOPhoneNumber;
import com.calldorado.manual_search.CDOSearchProcessListener;
import com.calldorado.manual_search.LoadingActivity;
import com.calldorado.permissions.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SdkLauncherTest {
    /**
     * Same permissions in the same order as the handler asks for, since the checks compare arrays
     * element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
    /**
     * Index i lines up with TargetingOption.values()[i], which the store test relies on.
     */
    private static final String[] TARGETING_KEYS = {"targetingBirthDate", "targetingGender", "targetingEducation",
            "targetingMaritalStatus", "targetingHouseholdIncome", "targetingParentalStatus", "targetingInterests"};
    /**
     * Same keys and order as SettingsActivity, so index 2 is the redial checkbox and even indices
     * carry true in the broadcast test.
     */
    private static final String[] PRIORITY_KEYS = {"wic", "wic_in_contacts", "redial", "redial_in_contacts", "missed_call",
            "missed_call_in_contacts", "completed_call", "completed_call_in_contacts", "unknown_caller", "location_enabled"};
    private final List<String> errors = new ArrayList<>();
    /**
     * Each failure code a listener receives is appended here, giving tests the exact sequence of
     * failures.
     */
    private final CDOSearchProcessListener listener = errors::add;
    private Activity activity;
    private SharedPreferences prefs;
    private ClientConfig config;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("calldorado", Context.MODE_PRIVATE);
        // Getting the instance with this activity binds the SDK singleton to the test
        // application's context before any call under test.
        config = SdkInstance.getInstance(activity).getConfig();
    }

    /**
     * Every option is first mapped to its own enum name, then birth date and gender are
     * overwritten, so Education ends up mapped to the text Education.
     */
    private HashMap<Calldorado.TargetingOption, String> targeting(String birthDate, String gender) {
        HashMap<Calldorado.TargetingOption, String> map = new HashMap<>();
        for (Calldorado.TargetingOption option : Calldorado.TargetingOption.values()) {
            map.put(option, option.name());
        }
        map.put(Calldorado.TargetingOption.BirthDate, birthDate);
        map.put(Calldorado.TargetingOption.Gender, gender);
        return map;
    }

    private int targetingErrors() {
        // Counts every entry under the targeting tag at any level, so each call with a bad value
        // is expected to add exactly one.
        return ShadowLog.getLogsForTag("CDO targeting").size();
    }

    @Test
    public void setTargeting_storesTheValuesFromTheDeveloper() {
        SdkLauncher.setTargeting(activity, targeting("1990-05-17", "female"));
        assertEquals(0, targetingErrors());
        assertEquals("1990-05-17", prefs.getString("targetingBirthDate", null));
        assertEquals("female", prefs.getString("targetingGender", null));
        // Starts at 2 because options 0 and 1, birth date and gender, hold test values.
        for (int i = 2; i < TARGETING_KEYS.length; i++) {
            assertEquals(Calldorado.TargetingOption.values()[i].name(), prefs.getString(TARGETING_KEYS[i], null));
        }
        assertEquals("developer", prefs.getString("targetingSource", null));
    }

    @Test
    public void setTargeting_logsBadValuesStillStoresThemAndNullClears() {
        // An impossible day of month and then a capitalised gender are each expected to log one
        // error, while the gender is still stored as given.
        SdkLauncher.setTargeting(activity, targeting("1990-02-30", "female"));
        assertEquals(1, targetingErrors());
        SdkLauncher.setTargeting(activity, targeting("1990-05-17", "Male"));
        assertEquals(2, targetingErrors());
        assertEquals("Male", prefs.getString("targetingGender", null));
        // Null is expected to remove all seven targeting keys and the source rather than write
        // empty values.
        SdkLauncher.setTargeting(activity, null);
        for (String key : TARGETING_KEYS) {
            assertFalse(prefs.contains(key));
        }
        assertFalse(prefs.contains("targetingSource"));
    }

    private CheckBox settingsCheckBox(Intent intent, int index) {
        // A fresh activity built from the same intent reads the stored preference again, which is
        // how persistence is checked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        LinearLayout list = settings.findViewById(R.id.settings_list);
        assertEquals(PRIORITY_KEYS.length, list.getChildCount());
        return (CheckBox) list.getChildAt(index);
    }

    @Test
    public void openSettings_showsAndKeepsTheSettings() {
        SdkLauncher.openSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must match exactly, so adding or dropping any flag on the settings intent
        // fails here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, intent.getFlags());
        CheckBox redial = settingsCheckBox(intent, 2);
        assertFalse(redial.isChecked());
        redial.performClick();
        assertTrue(prefs.getBoolean("redial", false));
        assertTrue(settingsCheckBox(intent, 2).isChecked());
    }

    private List<Intent> broadcasts() {
        return shadowOf(activity.getApplication()).getBroadcastIntents();
    }

    private Intent lastBroadcast() {
        return broadcasts().get(broadcasts().size() - 1);
    }

    @Test
    public void sendPriorityBroadcast_sendsTheSettingsToTheOwnPackage() {
        // Arguments alternate true and false, so even-indexed keys must be true; the default given
        // to getBooleanExtra is the opposite value, so a missing extra also fails.
        SdkLauncher.sendPriorityBroadcast(activity, true, false, true, false, true, false, true, false, true, false);
        Intent intent = lastBroadcast();
        assertEquals("com.calldorado.android.intent.PRIORITY", intent.getAction());
        assertEquals(activity.getPackageName(), intent.getPackage());
        for (int i = 0; i < PRIORITY_KEYS.length; i++) {
            assertEquals(i % 2 == 0, intent.getBooleanExtra(PRIORITY_KEYS[i], i % 2 != 0));
        }
    }

    @Test
    public void sendDynamicReEngagement_sendsTheFieldsContent() {
        SdkLauncher.sendDynamicReEngagement(activity, new Calldorado.ReEngagementField(
                "offer", "app://offer", "Come back", 7, new byte[]{1, 2}, "2026-01-01", "2026-02-01"));
        Intent intent = lastBroadcast();
        assertEquals("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT", intent.getAction());
        assertEquals("offer", intent.getStringExtra("name"));
        assertEquals("app://offer", intent.getStringExtra("url"));
        assertEquals("Come back", intent.getStringExtra("message"));
        assertEquals(7, intent.getIntExtra("image_id", 0));
        assertArrayEquals(new byte[]{1, 2}, intent.getByteArrayExtra("image"));
        assertEquals("2026-01-01", intent.getStringExtra("start_date"));
        assertEquals("2026-02-01", intent.getStringExtra("end_date"));
        assertEquals("setupDynamicReengagement", intent.getStringExtra("from"));
    }

    private void answerOptIn(boolean accept) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the work posted by the click, such as the dialog's
        // dismissal, run before the showing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void initStandardSetup_showsTheOptInAndAsksForThePermissions() {
        SdkLauncher.initStandardSetup(activity);
        answerOptIn(true);
        // No permissions are granted in this test, so after acceptance a request for both is
        // expected.
        assertTrue(config.isOptInAccepted());
        assertTrue(prefs.getBoolean("optInHasBeenShown", false));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(permissionActivity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void showOptIn_showsAgainAndStoresADecline() {
        // A stored acceptance shows the dialog still appears once answered and that a decline
        // overwrites it.
        config.setOptInAccepted(true);
        SdkLauncher.showOptIn(activity, Calldorado.OptInPresentationType.ServerControlled);
        answerOptIn(false);
        assertFalse(config.isOptInAccepted());
    }

    private void search(String number, CDOSearchProcessListener listener) {
        SdkLauncher.searchPhone(activity, new CDOPhoneNumber(number), listener);
    }

    @Test
    public void searchPhone_sendsTheEncryptedNumberAndRecordsIt() throws Exception {
        config.setOptInAccepted(true);
        // Granting both permissions and accepting the opt-in beforehand lets the search go
        // straight to sending.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        search("+45 1234 5678", listener);
        search("555", listener);
        Intent intent = lastBroadcast();
        assertEquals("com.calldorado.android.intent.SEARCH", intent.getAction());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypts with the shared key and the iv carried in the broadcast; the latest payload
        // must decode to 555.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SearchCrypto.KEY, "AES"), new IvParameterSpec(intent.getByteArrayExtra("iv")));
        assertEquals("555", new String(cipher.doFinal(Base64.getDecoder().decode(intent.getStringExtra("phone")))));
        assertEquals("[\"555\",\"+45 1234 5678\"]", prefs.getString("searchHistory", null));
        assertEquals("555", prefs.getString("searchPhoneNumber", null));
        // setError reaching this listener shows the search registered it with the manager.
        SearchManager.getInstance(activity).setError("ERROR_TEST");
        assertEquals(List.of("ERROR_TEST"), errors);
    }

    @Test
    public void searchPhone_refusesABadNumberAndSearchesPastTheLimit() {
        config.setOptInAccepted(true);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // An empty number has no digit, so validation fails and nothing is broadcast.
        search("", listener);
        assertEquals(List.of("ERROR_INVALID_PHONE_NUMBER"), errors);
        assertTrue(broadcasts().isEmpty());

        // With a null listener a loading screen is expected, and this search counts toward the
        // per-minute limit.
        search("111", null);
        assertEquals(LoadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Starting at 1 adds four, making five allowed searches with the one above, so 222 is the
        // sixth and must be refused; errors index 0 holds the invalid-number code, so the limit
        // error sits at index 1.
        for (int i = 1; i < config.getSearchLimitPerMinute(); i++) {
            search("111", listener);
        }
        search("222", listener);
        assertEquals("ERROR_SEARCH_LIMIT_PER_MINUTE_REACHED", errors.get(1));
        assertEquals(config.getSearchLimitPerMinute(), broadcasts().size());
        assertEquals("111", prefs.getString("searchPhoneNumber", null));
    }

    @Test
    public void searchPhone_waitsForTheOptIn() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // With no stored opt-in the search shows the dialog; a decline reports the opt-in error,
        // and a later acceptance lets that search broadcast.
        search("111", listener);
        answerOptIn(false);
        assertEquals(List.of("ERROR_OPT_IN_NOT_ACCTEPTED"), errors);
        search("111", listener);
        answerOptIn(true);
        assertEquals("com.calldorado.android.intent.SEARCH", lastBroadcast().getAction());
    }

    private void answerPermissions(boolean showRationale, int... results) {
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(PERMISSIONS, ask.getStringArrayExtra("permissions"));
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Only the second permission's rationale matters, as the first result is granted; true
        // maps its denial to 1, false to 2.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], showRationale);
        permissionActivity.onRequestPermissionsResult(1, PERMISSIONS, results);
        assertTrue(permissionActivity.isFinishing());
    }

    @Test
    public void searchPhone_asksForMissingPermissions() {
        config.setOptInAccepted(true);
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        search("111", listener);
        // Denied with a rationale is expected to give the need-permission code, and denied without
        // one the can't-ask-again code, each naming the contacts permission.
        answerPermissions(true, granted, denied);
        // The null listener's error still lands in errors, as the test expects the listener
        // registered earlier to stay in the manager.
        search("111", null);
        answerPermissions(false, granted, denied);
        assertEquals(List.of("ERROR_NEED_PERMISSION = " + PERMISSIONS[1], "ERROR_NEED_PERMISSION_CANT_ASK_AGAIN = " + PERMISSIONS[1]), errors);
        assertTrue(broadcasts().isEmpty());
        search("111", null);
        answerPermissions(false, granted, granted);
        assertEquals("com.calldorado.android.intent.SEARCH", lastBroadcast().getAction());
    }

    @Test
    public void softCheck_warnsOfMissingIdsAndLibraries() {
        // The check is expected to log a first entry mentioning Caller ID and three
        // missing-dependency warnings.
        SdkLauncher.softCheck(activity);
        assertTrue(ShadowLog.getLogsForTag("Calldorado").get(0).msg.contains("Caller ID"));
        long missing = ShadowLog.getLogsForTag("SdkLauncher").stream()
                .filter(log -> log.type == Log.WARN && log.msg.contains("Missing dependency discovered")).count();
        assertEquals(3, missing);
    }
}
