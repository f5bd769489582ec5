/*
 * Shows looked-up track info for one audio item in dialog 2 of its Audio51739, after removing
 * dialog 3 and resetting the title blink.
 */
package com.evriren.bestapp;

final class Audio51739TrackInfoReceiver implements TrackInfoListener
{
    final Audio51739 outer;
    final AudioItem item;

    Audio51739TrackInfoReceiver(Audio51739 audio, AudioItem item)
    {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.resetTitleBlink();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year, the same as the fallback runnable
        // shows.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoYear = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoArtist = "";
        }
        // Shoutcast is always cleared here. Title and description come from the item, never from
        // trackInfo.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
