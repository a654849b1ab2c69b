package com.mivorio.dev640283.app691518;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * When using the base class as an Interstitial base class you will need to provide hooks to your libraries Listener/Delegates (e.g. AdListener)
 * which will trigger these methods:
 * <ul>
 *     <li>onAdClosed()</li>
 *     <li>onAdFailed()</li>
 * </ul>
 * You will also need to implement getState(), canShow(), isLoaded() and doShow().
 */
public abstract class InterstitialHelperBase {
    /**
     * Static fields are shared by every helper instance and survive across activities.
     */
    static boolean pendingShow;

    /**
     * The item captured from the state broadcast when playback pauses.
     */
    static AudioItem currentItem;

    /**
     * Set while waiting to capture the current item from a paused state broadcast.
     */
    static boolean waitingForItem;

    static Context appContext;

    private static AudioServiceReceiver audioReceiver;

    /**
     * By default interstitials are enabled.
     */
    boolean enabled = true;

    private Runnable pendingCallback;

    static void registerStateReceiver(Context context) {
		// Create an audio state receiver if it doesn't exist.
		if (audioReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    // Registered at most once per process; unregisterStateReceiver clears the reference so
		    // a later call can register again.
		    context.registerReceiver(audioReceiver, filter);
		}
	}

    static void unregisterStateReceiver(Context context) {
		// Unregister the audio state receiver if it exists.
		if (audioReceiver != null) {
		    try {
			    context.unregisterReceiver(audioReceiver);
		    } catch (IllegalArgumentException e) {
		        e.printStackTrace();
		    }
		    audioReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent == null) return;
	        if ("com.mivorio.dev640283.app691518.broadcast.STATE_CHANGED".equals(intent.getAction())) {
	            String newState = intent.getStringExtra("com.mivorio.dev640283.app691518.extra.STATE");
	            // valueOf throws on a missing or unknown state extra, so senders must always
	            // supply a valid State name.
	            switch (AudioService.State.valueOf(newState)) {
		            case Paused:
		                // Only the first Paused broadcast after waitingForItem is set captures the
		                // item; later pauses leave currentItem unchanged.
		                if (waitingForItem) {
			                currentItem = intent.getParcelableExtra("com.mivorio.dev640283.app691518.extra.CURRENT_ITEM");
			                waitingForItem = false;
		                }
		                break;
		            default:
		                break;
	            }
	        }

	    }
	}

    /**
     * @return The current state, one of the AdState values.
     */
    protected abstract int getState();

    /**
     * @return True if the ad can be shown.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * Show an interstitial and run the callback when the user returns to the app. Generally a good place to start audio.
     * @param activity Activity to show the interstitial on.
     * @param callback Run this when the user returns to the app.
     * @return True if an ad will be shown, false if there isn't an ad ready.
     */
    final public boolean show(Activity activity, Runnable callback) {
        pendingCallback = callback;
        // A BEFORE_SHOW state runs the callback and finishes the interstitial before doShow is
        // even called.
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingCallback();
            InterstitialManager.onInterstitialFinished();
        }
        boolean result = doShow(activity);
        // The callback runs at most once, since runPendingCallback clears it after running.
        if (!result || getState() == AdState.AFTER_SHOW) {
            runPendingCallback();
            InterstitialManager.onInterstitialFinished();
        }
        return result;
    }

    /**
     * @return True if the interstitial is loaded.
     */
    protected abstract boolean isLoaded();

    /**
     * Called when show() is called to display an interstitial. Generally you will call myInterstitial.show().
     * @param activity Activity to show the interstitial on.
     * @return True if the ad is ready to be shown.
     */
    protected abstract boolean doShow(Activity activity);

    /**
     * Call this when the ad is closed.
     */
    final protected void onAdClosed() {
        // Run the callback if the state says to run it when the ad closes.
        if (getState() == AdState.ON_CLOSE || getState() == AdState.ON_CLOSE_OR_FAILURE)
            runPendingCallback();
        // The manager is notified on every close, whether or not the callback ran.
        InterstitialManager.onInterstitialFinished();
    }

    protected void onAdOpened(Activity activity) {
    }

    /**
     * Call when the ad fails to load between show() and onAdClosed().
     */
    final protected void onAdFailed() {
        if (getState() == AdState.ON_CLOSE_OR_FAILURE)
            runPendingCallback();
        InterstitialManager.onInterstitialFinished();
    }

    /**
     * The callback is cleared after running, so repeated close or failure events cannot run it
     * twice.
     */
    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }
}
