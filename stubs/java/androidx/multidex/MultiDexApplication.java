package androidx.multidex;

import android.app.Application;

/**
 * Stand-in for AndroidX MultiDex's MultiDexApplication: on a JVM there are no secondary dex
 * files to install, so it is a plain Application.
 */
public class MultiDexApplication extends Application {
}
