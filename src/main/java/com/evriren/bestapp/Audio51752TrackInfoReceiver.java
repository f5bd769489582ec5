/*
 * TrackInfoListener for one item. It closes dialog 3, stops blinking, copies artist, album and
 * year from the result, takes title and description from the item, and opens dialog 2.
 */
package com.evriren.bestapp;

final class Audio51752TrackInfoReceiver implements TrackInfoListener {
    private final Audio51752 activity;
    private final AudioItem item;

    Audio51752TrackInfoReceiver(Audio51752 audio51752, AudioItem audioItem) {
        this.activity = audio51752;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        if (null != info) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
