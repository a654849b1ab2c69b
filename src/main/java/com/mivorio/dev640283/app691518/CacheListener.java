package com.mivorio.dev640283.app691518;

/**
 * Told by the cache whenever an entry's status is set.
 */
public interface CacheListener {
    /**
     * uri is the entry's key in the cache map.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
