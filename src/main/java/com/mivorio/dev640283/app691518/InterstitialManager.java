package com.mivorio.dev640283.app691518;

/**
 * Keeps the interstitial state the helpers share (InterstitialHelperBase's statics).
 */
final class InterstitialManager {
    private InterstitialManager() {
    }

    /** The interstitial is over: no show is pending and no paused item is awaited any more. */
    static void onInterstitialFinished() {
        // Both flags end false whatever they held, so no show stays pending.
        InterstitialHelperBase.pendingShow = false;
        InterstitialHelperBase.waitingForItem = false;
    }
}
