package com.mivorio.dev640283.app691518;

// receives the track info for an audio item and shows it in the track info dialog
final class TrackInfoListener implements InfoListener {
    final AudioItem item;
    final Audio214473 outer;
    //
    // Constructors
    //
    
    /**
     * Create a new track info listener for the given audio item.
     * 
     * @param item The audio item.
     */
    TrackInfoListener(Audio214473 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
        
    @Override
    public final void onInfo( final TrackInfo info ) {
    	
    	// remove the waiting dialog
    	outer.removeDialog(3);
    	
    	// Marks the lookup done (clears the task and the pending item); the fields are set below.
    	outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        
        if (info != null) {
        	// read the fields 
            outer.trackInfoArtist = 
            		info.artist;
            outer.trackInfoAlbum = 
            		info.album;
            outer.trackInfoYear = 
            		info.year;
        } else {
        	// Null info leaves artist, album and year as empty strings, not null.
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        
        // add the other fields
        outer.trackInfoDescription = item.description;
        
        // show the dialog
        outer.showingTrackInfo = true;
        // The fields are set before showing, so the dialog opens with the new text.
        outer.showDialog(2);
    }
}
