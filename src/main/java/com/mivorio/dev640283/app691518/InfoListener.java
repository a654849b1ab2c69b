package com.mivorio.dev640283.app691518;

/**
 * Receives the tags a LocalTrackInfoTask or RemoteTrackInfoTask read, on the UI thread.
 */
public interface InfoListener {
    /** info is null when the file could not be read. */
    void onInfo(TrackInfo info);
}
