/*
 * Callback that closes dialog 3, then fills the owner's track-info fields and opens dialog 2.
 * Title and description always come from the item; artist, album and year come from the info, or
 * are blank when the info is null.
 */
package com.mivorio.dev640283.app691518;

final class Audio214472_TrackInfoListener implements InfoListener {
	final Audio214472 owner;
	final AudioItem item;

	Audio214472_TrackInfoListener(Audio214472 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
