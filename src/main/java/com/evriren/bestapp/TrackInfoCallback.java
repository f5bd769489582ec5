package com.evriren.bestapp;

final class TrackInfoCallback
    implements TrackInfoListener
{
    final Audio51695 outer;

    final AudioItem item;

    TrackInfoCallback(Audio51695 audio51695, AudioItem audioitem)
    {
        outer = audio51695;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank instead of
        // null.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field is assigned before bindTrackInfo and showDialog(2) run.
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.hideProgress();
        outer.showDialog(2);
    }
}
