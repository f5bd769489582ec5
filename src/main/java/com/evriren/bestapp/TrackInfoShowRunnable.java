/*
 * Fills the outer object's track-info fields from one AudioItem, then shows dialog 2 after those
 * fields are set.
 */
package com.evriren.bestapp;

final class TrackInfoShowRunnable
    implements Runnable
{
    final Audio51695 outer;

    final AudioItem item;

    TrackInfoShowRunnable(Audio51695 audio51695, AudioItem audioitem)
    {
        outer = audio51695;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.trackInfoTitle = item.title;
        // Fields the item does not supply are blanked so values from an earlier track do not
        // remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
