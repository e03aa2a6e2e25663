package app.callid;

import android.content.Context;

import com.calldorado.android.ClientConfig;

/**
 * The SDK's state for the application: its context, configuration and targeting.
 */
public class SdkInstance {
    /**
     * There is one instance per application context; it lives in a static field across calls.
     */
    private static SdkInstance instance;
    private final Context context;
    private final ClientConfig config;
    private final TargetingStore targeting;

    private SdkInstance(Context context) {
        this.context = context;
        this.config = new ClientConfig(context);
        this.targeting = new TargetingStore(context);
    }

    /**
     * @param context any context of the application; null gives the instance already made
     */
    public static synchronized SdkInstance getInstance(Context context) {
        // A different application context replaces the instance. A null context returns the
        // current one, which is null if no call has yet passed a context.
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            instance = new SdkInstance(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public TargetingStore getTargeting() {
        return targeting;
    }
}
