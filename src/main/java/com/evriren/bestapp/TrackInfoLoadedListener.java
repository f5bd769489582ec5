/*
 * Listener callback that closes the waiting dialog and opens the track info dialog, taking title
 * and description from the audio item and artist, album and year from the fetched TrackInfo.
 */
package com.evriren.bestapp;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio51993 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio51993 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3 is shown while the track info is fetched, dialog 2 shows it
        owner.removeDialog(3);
        owner.resetTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the three fetched fields blank, as
        // ShowTrackInfoFallback does.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
