// Stand-in for the ad network's interstitial, which is not rebuilt: it never has an ad, so show()
// runs its callback at once.
package com.mivorio.dev640283.app691518;

import android.app.Activity;

public class AdNetworkInterstitial extends InterstitialHelperBase {
    @Override
    protected int getState() {
        return AdState.AFTER_SHOW;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean doShow(Activity activity) {
        return false;
    }
}
