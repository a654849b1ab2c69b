/*
 * Takes the track info fetched for a local item and copies it, with the item's title and
 * description, into the outer activity's track-info fields, then removes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev640283.app691518;

/* package */final class LocalTrackInfoResultListener implements InfoListener {
	final Audio214471 outer;
	final AudioItem item;

	/* package */LocalTrackInfoResultListener(Audio214471 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo result) {
		outer.removeDialog(3);
	    outer.clearTrackInfo();
	    outer.trackInfoTitle = item.title;
	    // A null result still opens dialog 2, with artist, album and year set to empty strings.
	    if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
	    }
	    else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
	    }
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
	
}
