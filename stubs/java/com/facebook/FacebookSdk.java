package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk: keeps the application context and id it was
 * given; nothing reaches Facebook.
 */
public final class FacebookSdk {
    private static volatile Context applicationContext;
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    /**
     * The app id is not read from manifest metadata, unlike Facebook's SDK.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
