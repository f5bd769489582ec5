/*
 * TrackInfoListener for one item. When a lookup answers, it closes dialog 3, stops the title
 * blink, fills the outer activity's track info fields and opens dialog 2.
 */
package com.evriren.bestapp;

final class Audio51714TrackInfoReceiver implements TrackInfoListener
{
    final Audio51714 outer;
    final AudioItem item;
    
    Audio51714TrackInfoReceiver(final Audio51714 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * A null trackInfo clears artist, album and year so values from an earlier item are not shown.
     * showingTrackInfo is set before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTitleBlink();
        // Title and description always come from the item, never from trackInfo. Only artist,
        // album and year come from the lookup.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, and the scroll offset restarts at 0 for each
        // item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
