package com.mivorio.dev640283.app691518;

final class ShowBlankTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio214473 outer;
    ShowBlankTrackInfoRunnable(Audio214473 outer, AudioItem item) {
        // Fills the dialog the same way as TrackInfoListener, but without any fetched info.
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	// remove the waiting dialog
    	outer.removeDialog(3);
    	outer.clearTrackInfo();
        
        // get the title
        outer.trackInfoTitle = item.title;
        
        // initialise the other fields as empty strings
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        
        outer.trackInfoShoutcast = "";
        
        // the description comes from the item
        outer.trackInfoDescription = item.description;
        
        // show the dialog
        outer.showingTrackInfo = true;
        // Dialog 2 is the track info dialog; removeDialog(3) above has already removed the waiting
        // dialog.
        outer.showDialog(2);
    }
}
