/*
 * Runnable for the owner that closes dialog 3, fills track info from the item's title and
 * description with all other fields blank, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev640283.app691518;

final class Audio214472_BlankTrackInfoRunnable implements Runnable {
	final Audio214472 owner;
	final AudioItem item;

	Audio214472_BlankTrackInfoRunnable(Audio214472 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
