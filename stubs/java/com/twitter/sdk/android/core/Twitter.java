package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for Twitter Kit's Twitter: initialize keeps the context; nothing reaches Twitter.
 */
public class Twitter {
    private static volatile Context context;

    public static void initialize(Context ctx) {
        context = ctx;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
