/*
 * Fills the outer activity's track-info fields from the item alone, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev640283.app691518;

/* package */final class TrackInfoIoErrorRunnable implements Runnable {
	final Audio214471 outer;
	final AudioItem item;

	/* package */TrackInfoIoErrorRunnable(Audio214471 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
	    // With no fetched info, artist, album, year and Shoutcast fields are set to empty strings.
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
	
}
