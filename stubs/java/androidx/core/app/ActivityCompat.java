package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX Core's ActivityCompat: the permission helpers, passed straight to the
 * Activity methods (every supported Android version has them).
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike AndroidX, this passes null or empty entries on without rejecting them.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
