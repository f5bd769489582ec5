/*
 * Opens dialog 2 on its Audio51739 with details taken only from the item itself, after dismissing
 * dialog 3 and resetting the title blink.
 */
package com.evriren.bestapp;

final class Audio51739TrackInfoFallback implements Runnable
{
    final Audio51739 outer;
    final AudioItem item;

    Audio51739TrackInfoFallback(Audio51739 audio, AudioItem item)
    {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.resetTitleBlink();

        this.outer.trackInfoTitle = this.item.title;
        // Empty strings, not null, fill the fields the item cannot supply.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll is reset so the dialog starts at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
