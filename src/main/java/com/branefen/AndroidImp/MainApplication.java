/*
 * Gives the game an Application of the SDK's GoldSdkApplication type, plus a helper that reads
 * boolean manifest meta-data.
 */
package com.branefen.AndroidImp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.calrenor.GoldSdkApplication;

/**
 * The game's application. It is a GoldSdkApplication, because the SDK's lifecycle tracker casts
 * every activity's application to that class.
 */
public class MainApplication extends GoldSdkApplication {

    /**
     * Reads a boolean &lt;meta-data&gt; of the application in the manifest, e.g. "isDebug".
     * A missing name, or one whose value is not a boolean, reads as false.
     */
    public boolean getBooleanMetaData(String name) {
        try {
            // Without GET_META_DATA the metaData bundle would be null. The null check covers an
            // application that declares no meta-data at all.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean(name);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainApplication", "meta-data " + name + ": " + e.getMessage());
            return false;
        }
    }
}
