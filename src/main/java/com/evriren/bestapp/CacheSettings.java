package com.evriren.bestapp;

import android.os.Environment;

/**
 * When the audio cache may be used. The app has no setting for it: the cache lives on external
 * storage, so it counts while that storage is mounted.
 */
public class CacheSettings {
    /**
     * Whether the cache's files can be written, read and deleted, and cached files count.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether tracks left QUEUED may start downloading. Only the user queues a track, and nothing
     * in the app turns this off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
