/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat, which no registry
 * serves: only the calls this app makes, handed on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime permission calls of an activity.
 */
public final class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Needs API 23, unlike the support class.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
