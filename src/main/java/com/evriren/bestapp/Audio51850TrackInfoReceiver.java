/*
 * Fills the Audio51850's track info fields when tags arrive for one item, then swaps the waiting
 * dialog 3 for the info dialog 2.
 */
package com.evriren.bestapp;

final class Audio51850TrackInfoReceiver
    implements TrackInfoListener {

    Audio51850TrackInfoReceiver(Audio51850 playstreamactivity, AudioItem audioitem) {

        outer = playstreamactivity;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTitleBlink();
        outer.trackInfoTitle = item.title;
        // Only artist, album and year come from the tags; title and description come from the
        // item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks them, so tags of an earlier item cannot linger.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio51850 outer;
    final AudioItem item;
}
