package com.mivorio.dev640283.app691518;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file from its descriptor, which the task closes when done.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final InfoListener listener;

    public LocalTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read and closed.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // Built before finally releases the retriever, so it must read the tags now.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file could not be read: the listener gets null.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls this on the UI thread.
        listener.onInfo((TrackInfo) result);
    }
}
