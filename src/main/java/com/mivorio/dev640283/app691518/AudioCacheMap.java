/*
 * Keeps per-URI cache records in a synchronized map: any setter creates a record the first time it
 * names a URI, while the getters fall back to CacheItem.empty() for URIs never seen. writeToParcel
 * and CREATOR share one layout, an entry count and then, per entry, the URI, the status name, the
 * cached flag as an int, the local path and the progress. Only setStatus, and updateItem through
 * it, notify the listener; the listener is not parceled, so a map rebuilt by CREATOR has none.
 */
package com.mivorio.dev640283.app691518;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev640283.app691518.CacheItem.Status;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache index: one CacheItem per track URI. It travels as a Parcelable to
 * AudioCacheSaver, which writes it to a file, and back from AudioCacheLoader.
 */
public class AudioCacheMap implements ViewCacheHolder, Parcelable {
    /**
     * Stands for no index at all; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in the order writeToParcel writes them; changing one side alone
            // misreads every field after the change.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.obtain(in.readString());
                // The status travels by its name, so valueOf needs a Status constant of that name.
                item.status = Status.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.localPath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    // Written by the screens' background tasks as well as on the main thread.
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());
    private CacheListener listener;

    /**
     * Holding the map's lock makes the lookup and the insert one step, so two threads naming a new
     * URI share one record.
     */
    private CacheItem obtain(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
            }
            return item;
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown URIs read as CacheItem.empty() rather than null, and are not added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev640283.app691518/cache").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // A progress change alone is not reported to the listener.
        obtain(uri).progress = progress;
    }

    @Override
    public void updateItem(String uri, int progress, Status status) {
        // Progress is stored first, so a listener called from setStatus already sees it.
        obtain(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, Status status) {
        obtain(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setLocalPath(String uri, String path) {
        obtain(uri).localPath = path;
    }

    @Override
    public void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    @Override
    public boolean contains(String uri) {
        // True for any URI a setter has named, even one never cached.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    /**
     * The name of the URI's file in the cache folder; the hash keeps apart URIs that end alike.
     */
    @Override
    public String getFileName(String uri) {
        // Example: for a URI ending in /a/song.mp3 the name is its hash in hex, an underscore,
        // then song.mp3; a negative hash prints as eight hex digits without a sign.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public String generatePath(String uri) {
        return new File(getCachePath(), getFileName(uri)).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Iterating a synchronized map needs its lock held; otherwise a put from another thread
        // during the loop could throw ConcurrentModificationException.
        synchronized (items) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeString(entry.getKey());
                out.writeString(item.status.name());
                out.writeInt(item.cached ? 1 : 0);
                out.writeString(item.localPath);
                out.writeInt(item.progress);
            }
        }
    }
}
