package com.mivorio.dev640283.app691518;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URI.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private final InfoListener listener;

    public RemoteTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first URI is read; an empty array also ends in null.
     */
    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form of setDataSource is the one that reads http(s) URIs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file could not be read: the listener gets null.
            e.printStackTrace();
            return null;
        } finally {
            // In finally, so the retriever is released on failure as well as on success.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // result is null when the file could not be read, so the listener must take null.
        listener.onInfo((TrackInfo) result);
    }
}
