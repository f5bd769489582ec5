/*
 * Receives a TrackInfo result for one AudioItem and shows it on the held Audio51765. It closes
 * dialog 3, stops blinking, takes title and description from the item and artist, album and year
 * from the result, then sets trackInfoScrollY to 0, marks showingTrackInfo and opens dialog 2. A
 * null result leaves artist, album and year empty, and the shoutcast field is cleared in both
 * cases.
 */
package com.evriren.bestapp;

final class Audio51765TrackInfoReceiver implements TrackInfoListener {
    final Audio51765 audio;
    final AudioItem item;

    Audio51765TrackInfoReceiver(final Audio51765 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
