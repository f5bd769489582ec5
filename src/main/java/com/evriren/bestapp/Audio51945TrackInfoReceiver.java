/*
 * Fills the Audio51945 screen's track-info fields from the bound item and a TrackInfo result, then
 * swaps dialog 3 for dialog 2.
 */
package com.evriren.bestapp;

/**
 * Listener bound to one AudioItem.
 */
final class Audio51945TrackInfoReceiver
    implements TrackInfoListener
{

    final Audio51945 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopStatusBlink();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown with this title.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so the dialog is built with it already true.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio51945TrackInfoReceiver(Audio51945 audio51945, AudioItem item)
    {
        this.outer = audio51945;
        this.item = item;
    }
}
