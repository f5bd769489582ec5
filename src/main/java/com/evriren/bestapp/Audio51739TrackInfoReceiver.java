package com.evriren.bestapp;

/**
 * Fills the track info fields for one item, then shows dialog 2 once dialog 3 is removed.
 */
final class Audio51739TrackInfoReceiver implements TrackInfoListener
{
    final Audio51739 this$0;
    final AudioItem val$item;

    Audio51739TrackInfoReceiver(Audio51739 audio, AudioItem item)
    {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTitleBlink();
        // Title and description always come from the item, whether or not track info arrived.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Without track info the fields are set to empty strings, so no values from the
            // previous item remain.
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
