/*
 * Runnable that closes dialog 3, stops blinking and opens dialog 2, filled from the item alone.
 */
package com.evriren.bestapp;

// Shows the track info dialog with only the item's title and description.
final class Audio51752TrackInfoFallback implements Runnable {
    private final Audio51752 activity;
    private final AudioItem item;

    Audio51752TrackInfoFallback(Audio51752 audio51752, AudioItem audioItem) {
        this.activity = audio51752;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are cleared so that no value from a previous item
        // remains.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set to true before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
