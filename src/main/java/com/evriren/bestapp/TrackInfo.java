package com.evriren.bestapp;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a track file. A tag the file lacks is null.
 */
public class TrackInfo
{
    String artist;
    String album;
    String year;

    /** The tags of the retriever's data source, or null when it has none of the three. */
    static TrackInfo of(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
