package com.onestore.iap.api;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for ONE store IAP's AppInstaller: whether the ONE store service app is on the device
 * is asked of the package manager.
 */
public class AppInstaller {
    public static final String ONE_STORE_PACKAGE = "com.skt.skaf.OA00018282";

    public static boolean isInstalledOneStoreService(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ONE_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
