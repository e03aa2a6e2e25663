package app.callid;

import com.calldorado.manual_search.CDOPhoneNumber;
import com.calldorado.manual_search.CDOSearchProcessListener;

/**
 * Checks the number of a manual search.
 */
public class SearchValidator {

    /**
     * @return true when the search must not run: no number, or one without a digit; the listener, when given, is told
     */
    public static boolean validate(CDOPhoneNumber phoneNumber, CDOSearchProcessListener listener) {
        // "(?s)" lets the dot cross line breaks. "" and "abc" are invalid; "+45 1234 5678" passes.
        boolean invalid = phoneNumber == null || phoneNumber.getPhoneNumber() == null
                || !phoneNumber.getPhoneNumber().matches("(?s).*\\d.*");
        if (invalid && listener != null) {
            listener.onSearchFailed("ERROR_INVALID_PHONE_NUMBER");
        }
        return invalid;
    }
}
