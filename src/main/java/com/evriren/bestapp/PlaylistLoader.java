package com.evriren.bestapp;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache, keyed by track URI. AudioCacheService implements it.
 */
public interface PlaylistLoader {
    /**
     * Told when the state of an entry changes.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setProgress(String key, int percentProgress);

    void setStatus(String key, CacheItem.CacheState state);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    void setDownloaded(String key, boolean downloaded);

    boolean download(String key, boolean redownload, boolean autoplay, PendingIntent autoplayIntent);

    void loadAndMerge(String filename);

    void setCurrentItem(String filename);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String uri);
}
