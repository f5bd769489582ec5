/*
 * Runnable that shows info dialog 2 for one item when no tags are at hand: it dismisses dialog 3,
 * stops the status blink and fills the trackInfo fields from the item, with the tag fields blank.
 */
package com.evriren.bestapp;

final class Audio51945TrackInfoFallback
    implements Runnable
{

    final Audio51945 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopStatusBlink();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio51945TrackInfoFallback(Audio51945 audio51945, AudioItem item)
    {
        this.outer = audio51945;
        this.item = item;
    }
}
