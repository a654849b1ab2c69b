package com.mivorio.dev640283.app691518;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. A tag the file does not have is null.
 */
public class TrackInfo {
    /**
     * Each field holds the retriever's text as returned; the year stays a string and is not
     * parsed.
     */
    public String title, artist, album, year;

    /** Reads the tags of the retriever's data source, which must be set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
