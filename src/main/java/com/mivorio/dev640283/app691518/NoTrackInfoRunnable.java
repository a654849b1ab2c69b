/*
 * Removes dialog 3 from the outer activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev640283.app691518;

import android.widget.Toast;

/* package */final class NoTrackInfoRunnable implements Runnable {
	final Audio214471 outer;

	/* package */NoTrackInfoRunnable(Audio214471 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
