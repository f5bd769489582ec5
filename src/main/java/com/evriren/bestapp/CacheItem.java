package com.evriren.bestapp;

import java.io.Serializable;

/**
 * One entry of an audio cache map: the state of a track's download and the file it went to.
 */
public class CacheItem implements Serializable {
    /**
     * The download and playback states of a cached track. Their names are sent in the cache's
     * STATUS_CHANGE broadcasts.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Whether the track's file is downloaded. */
    public boolean pinned;
    /** The full path of the track's file. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The stored position, in percent. */
    public int progress;

    /**
     * An entry for a track the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
