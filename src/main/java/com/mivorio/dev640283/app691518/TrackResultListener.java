package com.mivorio.dev640283.app691518;

import com.mivorio.dev640283.app691518.StreamMetadataTask.ResultListener;

/**
 * Receives the Shoutcast status of an audio item's stream and shows it.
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
    public final void onError(String url, int errorType) {
        // keep the stream's uri only for these error types
        switch (errorType) {
            // These two error types share this branch; any other type drops the uri.
            case StreamMetadataTask.ERROR_NOT_STATUS_LINE:
                // fall through
                
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
            	// This overwrites any earlier uri; nothing is shown at this point.
            	outer.lastBadStatusUri = url;
                break;

            default:
                break;
        }
    }
}
