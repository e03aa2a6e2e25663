package app.callid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the targeting values and their source in the "calldorado" preferences.
 */
public class TargetingStore {
    private final SharedPreferences prefs;

    TargetingStore(Context context) {
        prefs = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE);
    }

    /**
     * Stores the values and their source; null data clears them.
     */
    public void setTargeting(TargetingData data, String source) {
        // All keys change in one edit and one commit. Null data also removes targetingSource, so
        // no source is left without values.
        boolean clear = data == null;
        // A null value removes the key.
        prefs.edit()
                .putString("targetingBirthDate", clear ? null : data.birthDate)
                .putString("targetingGender", clear ? null : data.gender)
                .putString("targetingEducation", clear ? null : data.education)
                .putString("targetingMaritalStatus", clear ? null : data.maritalStatus)
                .putString("targetingHouseholdIncome", clear ? null : data.householdIncome)
                .putString("targetingParentalStatus", clear ? null : data.parentalStatus)
                .putString("targetingInterests", clear ? null : data.interests)
                .putString("targetingSource", clear ? null : source)
                .commit();
    }
}
