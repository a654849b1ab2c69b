package com.mivorio.dev640283.app691518;

/**
 * One entry of the download cache, keyed by the track's URI in an AudioCacheMap.
 */
public class CacheItem {
    /**
     * The download states AudioCacheService sets, and the playback states the screens set.
     */
    public enum Status { NONE, QUEUED, DOWNLOADING, READY, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean cached;
    public Status status = Status.NONE;
    /**
     * Empty, not null, until a download gives the entry a file.
     */
    String localPath = "";
    int progress;

    /**
     * A new entry for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call gives a new object, so entries never share one.
        return new CacheItem();
    }
}
