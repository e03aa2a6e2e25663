package app.callid;

/**
 * The targeting values that the host app sets.
 */
public class TargetingData {
    /**
     * Each field maps to one preferences key in TargetingStore. A null field removes that key.
     */
    public String birthDate;
    public String gender;
    public String education;
    public String maritalStatus;
    public String householdIncome;
    public String parentalStatus;
    public String interests;
}
