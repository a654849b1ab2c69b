package com.mivorio.dev640283.app691518;

/* package */final class Audio214471$18 implements Runnable {
	final Audio214471 outer;
	final AudioItem item;

	/* package */Audio214471$18(Audio214471 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description, with the other fields blank, after dialog 3
		// is removed.
		outer.removeDialog(3);
		outer.clearTrackView();
	    outer.showTrackView();
		outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.fillTrackView();
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
	
}
