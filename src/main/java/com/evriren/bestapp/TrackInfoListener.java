package com.evriren.bestapp;

/**
 * Receives the tags that a tag task read, on the UI thread.
 */
public interface TrackInfoListener
{
    /** info is null when the track has no tags or could not be read. */
    void onTrackInfo(TrackInfo info);
}
