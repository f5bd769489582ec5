/*
 * Runnable that closes dialog 3 on the held Audio51765 and stops its blinking. It then fills the
 * trackInfo fields from the item's title and description alone, with artist, album, year and
 * shoutcast set to empty strings. Finally it sets trackInfoScrollY to 0, marks showingTrackInfo
 * and opens dialog 2.
 */
package com.evriren.bestapp;

final class Audio51765TrackInfoFallback implements Runnable {

    final Audio51765 audio;
    final AudioItem item;

    Audio51765TrackInfoFallback(final Audio51765 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
