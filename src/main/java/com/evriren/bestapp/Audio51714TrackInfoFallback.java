/*
 * Runnable that shows dialog 2 for one item, filled only from the item's own title and
 * description.
 */
package com.evriren.bestapp;

final class Audio51714TrackInfoFallback implements Runnable
{
    final Audio51714 outer;
    final AudioItem item;
    
    Audio51714TrackInfoFallback(final Audio51714 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTitleBlink();
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so that values from an earlier item never
        // show.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
