package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: activateApp remembers the application it
 * was given; no event is sent.
 */
public class AppEventsLogger {
    /** The application given to the last activateApp, or null. */
    public static volatile Application activatedApp;

    public static void activateApp(Application application) {
        activatedApp = application;
    }
}
