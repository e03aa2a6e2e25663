/*
 * Tracks manual searches through one instance per application context: it collects listeners
 * without duplicates, stores the number being searched in private preferences, and passes an error
 * code to every registered listener.
 */
package app.callid;

import android.content.Context;

import com.calldorado.manual_search.CDOSearchProcessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the manual searches: their listeners and the number being searched.
 */
public class SearchManager {
    private static SearchManager instance;
    private final Context context;
    private final List<CDOSearchProcessListener> listeners = new ArrayList<>();

    private SearchManager(Context context) {
        this.context = context;
    }

    public static synchronized SearchManager getInstance(Context context) {
        // A call with a different application context replaces the instance, which drops the
        // listeners gathered so far.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SearchManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(CDOSearchProcessListener listener) {
        // Nothing here removes a listener, so each one added keeps getting errors for the life of
        // the instance.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addPhoneNumber(String phoneNumber) {
        context.getSharedPreferences("calldorado", Context.MODE_PRIVATE).edit().putString("searchPhoneNumber", phoneNumber).commit();
    }

    public void setError(String error) {
        for (CDOSearchProcessListener listener : listeners) {
            listener.onSearchFailed(error);
        }
    }
}
