package com.mivorio.dev640283.app691518;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import adnetwork.AdNetwork;

/**
 * Puts the ad network's content ad into a screen's ad layout. The layout stays empty while the
 * network has no ad.
 */
public final class AdManager {
    /** The ad layout filled last, filled again when its screen comes back. */
    private static WeakReference<LinearLayout> contentAdLayout;

    private AdManager() {
    }

    /**
     * The layout is held weakly, so it does not keep a finished screen alive; once it is
     * collected, onActivityRestart does nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        contentAdLayout = new WeakReference<LinearLayout>(container);
        showContentAd(activity, container);
    }

    /** The screen is shown again, so its content ad is fetched anew. */
    public static void onActivityRestart() {
        LinearLayout container = contentAdLayout != null ? contentAdLayout.get() : null;
        if (container != null) {
            showContentAd(container.getContext(), container);
        }
    }

    private static void showContentAd(Context context, LinearLayout container) {
        // Old views are removed first, so a restart never stacks a second ad and a null ad leaves
        // the layout empty.
        container.removeAllViews();
        View ad = AdNetwork.getContentAd(context);
        if (ad != null) {
            container.addView(ad);
        }
    }
}
