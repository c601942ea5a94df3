package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the Adjust SDK's AdjustConfig: holds what the app set so tests can read it back.
 */
public class AdjustConfig {
    private final Context context;
    private final String appToken;
    private final String environment;
    private String defaultTracker;
    private long[] appSecret;
    private Boolean eventBufferingEnabled;

    /**
     * Nothing is checked here, while the Adjust SDK logs an error for a missing app token or an
     * unknown environment.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = new long[]{secretId, info1, info2, info3, info4};
    }

    public void setEventBufferingEnabled(Boolean enabled) {
        this.eventBufferingEnabled = enabled;
    }

    public Context getContext() {
        return context;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getDefaultTracker() {
        return defaultTracker;
    }

    /** The five values given to setAppSecret, or null when it was not called. */
    public long[] getAppSecret() {
        return appSecret == null ? null : appSecret.clone();
    }

    public Boolean getEventBufferingEnabled() {
        return eventBufferingEnabled;
    }
}
