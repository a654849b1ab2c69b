/*
 * Stand-in for android.support.v4.view.g, the support library's menu-item helper under the
 * obfuscated name this app calls it by, which no registry serves: only the calls this app makes.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev640283.app691518.R;

/**
 * Shows and hides the refresh progress on a menu item. A MenuItem has no Context to make a
 * ProgressBar with, so the item inflates the app's layout refresh_progress in its menu's context.
 */
public final class g {
    /** Hides the progress: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows the progress in place of the item's icon. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
