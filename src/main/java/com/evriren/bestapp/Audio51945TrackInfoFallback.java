package com.evriren.bestapp;

/**
 * Shows the track-info dialog from the item alone; every field except title and description is
 * left empty.
 */
final class Audio51945TrackInfoFallback
    implements Runnable
{

    final Audio51945 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopStatusBlink();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio51945TrackInfoFallback(Audio51945 audio51945, AudioItem item)
    {
        this$0 = audio51945;
        val$item = item;
    }
}
