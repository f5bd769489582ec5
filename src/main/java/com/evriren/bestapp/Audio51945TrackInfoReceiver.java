package com.evriren.bestapp;

/**
 * Listener bound to one AudioItem.
 */
final class Audio51945TrackInfoReceiver
    implements TrackInfoListener
{

    final Audio51945 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.stopStatusBlink();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio51945TrackInfoReceiver(Audio51945 audio51945, AudioItem item)
    {
        this$0 = audio51945;
        val$item = item;
    }
}
