package com.mivorio.dev640283.app691518;

import android.os.Environment;

/**
 * What the download cache may do on this device.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * True while external storage, where the cache keeps its files, is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        // A read-only mount or a removed card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This build has no setting for it: downloads left queued are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
