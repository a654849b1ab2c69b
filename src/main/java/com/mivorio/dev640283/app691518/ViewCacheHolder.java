package com.mivorio.dev640283.app691518;

/**
 * The download cache as the screens see it: entries keyed by track URI, and where their files go.
 */
public interface ViewCacheHolder {
    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void updateItem(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setLocalPath(String uri, String path);

    void setCached(String uri, boolean cached);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    /**
     * For a downloaded URI the file's parent is getCachePath(); a path given to setLocalPath comes
     * back as given.
     */
    String getLocalPath(String uri);

    String getFileName(String uri);

    String generatePath(String uri);
}
