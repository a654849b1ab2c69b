package com.mivorio.dev640283.app691518;

/**
 * When an interstitial helper runs its callback (InterstitialHelperBase.getState()).
 */
final class AdState {
    /** Before the ad is shown. */
    static final int BEFORE_SHOW = 0;
    /** As soon as the ad is shown. */
    static final int AFTER_SHOW = 1;
    /** When the ad is closed. */
    static final int ON_CLOSE = 2;
    /** When the ad is closed or fails. */
    static final int ON_CLOSE_OR_FAILURE = 3;

    /**
     * Holds constants only and is never instantiated.
     */
    private AdState() {
    }
}
