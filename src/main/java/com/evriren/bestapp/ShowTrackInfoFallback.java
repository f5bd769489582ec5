/*
 * Runnable that shows the track info dialog from the audio item alone: title and description come
 * from the item, and artist, album, year and shoutcast are left empty.
 */
package com.evriren.bestapp;

final class ShowTrackInfoFallback implements Runnable {
    final Audio51993 owner;
    final AudioItem item;

    ShowTrackInfoFallback(Audio51993 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // dialog 3 is shown while the track info is fetched, dialog 2 shows it
        owner.removeDialog(3);
        owner.resetTitleBlink();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Opens the dialog scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
