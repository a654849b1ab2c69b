package com.mivorio.dev640283.app691518;

import com.mivorio.dev640283.app691518.StreamMetadataTask.ResultListener;

/**
 * Receives the item result for an audio item and shows it.
 */
final class TrackResultListener implements ResultListener {
    // The audio item.
    final AudioItem item;
    
    /**
     * The listener calls back into this object, which keeps it alive while a result is pending.
     */
    final Audio214473 outer;
    //
    // Constructors
    //
    
    /**
     * Create a new track result listener for the given audio item.
     * 
     * @param item The audio item.
     */
    TrackResultListener(Audio214473 outer, AudioItem item) {
    	this.outer = outer;
        this.item = item;
    }
        
    //
    // ResultListener Implementation
    //
    
    @Override
    public final void onResult( final ShoutcastInfo result ) {
    	outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String error, int errorType) {
        // keep the error text only for these error types
        switch (errorType) {
            // Error types -3 and -1 share this branch; any other type drops the text.
            case -3:
                // fall through
                
            case -1:
            	// This overwrites any earlier error text; nothing is shown at this point.
            	outer.lastBadHtml = error;
                break;

            default:
                break;
        }
    }
}
