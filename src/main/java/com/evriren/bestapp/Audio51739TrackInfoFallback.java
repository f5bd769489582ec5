package com.evriren.bestapp;

/**
 * Shows track info with only the item's title and description. The other fields are cleared, so
 * nothing from the previous item remains.
 */
final class Audio51739TrackInfoFallback implements Runnable
{
    final Audio51739 this$0;
    final AudioItem val$item;

    Audio51739TrackInfoFallback(Audio51739 audio, AudioItem item)
    {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTitleBlink();

        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
