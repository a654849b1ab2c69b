/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev640283.app691518;

import android.widget.Toast;

final class Audio214472_NoTrackInfoRunnable implements Runnable {
	final Audio214472 owner;

	Audio214472_NoTrackInfoRunnable(Audio214472 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
