/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat, which no registry
 * serves: only the call this app makes, handed on to the framework.
 */
package android.support.v4.content;

import android.content.Context;

/**
 * Runtime permission check of a context.
 */
public final class ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        // API 23 only, unlike the support class.
        return context.checkSelfPermission(permission);
    }
}
