/*
 * Runnable that shows dialog 2 for one item without tag data: it closes dialog 3, resets the title
 * blink and fills the trackInfo fields from the item alone.
 */
package com.evriren.bestapp;

final class Audio51850TrackInfoFallback
    implements Runnable {

    Audio51850TrackInfoFallback(Audio51850 playstreamactivity, AudioItem audioitem) {

        outer = playstreamactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTitleBlink();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked as empty strings, not null.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio51850 outer;
    final AudioItem item;
}
