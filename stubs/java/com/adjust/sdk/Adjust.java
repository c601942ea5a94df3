package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust SDK's entry point: nothing is sent anywhere; the configuration, the
 * tracked events and the session calls are kept so tests can read what the SDK was given.
 */
public class Adjust {
    /** The configuration given to the last onCreate, or null before it. */
    public static AdjustConfig config;
    /** Every event given to trackEvent, in order. */
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    public static int resumeCount;
    public static int pauseCount;

    /**
     * Only keeps the config, while the Adjust SDK checks it and starts tracking.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumeCount++;
    }

    public static void onPause() {
        pauseCount++;
    }

    public static void trackEvent(AdjustEvent event) {
        if (event == null) {
            return;
        }
        synchronized (trackedEvents) {
            trackedEvents.add(event);
        }
    }
}
