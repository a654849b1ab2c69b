/*
 * When run, closes the outer activity's dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev640283.app691518;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio214473 outer;
    TrackInfoFailedRunnable(Audio214473 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
    	// remove the waiting dialog
    	outer.removeDialog(3);
    	
    	// The outer activity serves as the toast's context.
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
