package com.mivorio.dev640283.app691518;

import android.content.Context;

/**
 * The app's name, as shared texts name it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getName(Context context, int nameRes) {
        return context.getString(nameRes);
    }

    /** The string resource of the app's label. */
    public static int getNameId(Context context) {
        // labelRes is 0 when the label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }
}
