package com.evriren.bestapp;

final class Audio51670$17 implements TrackInfoListener
{
  final Audio51670 activity;
  final AudioItem item;

  Audio51670$17(Audio51670 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed and the pending request is cancelled before the fields are filled and
    // dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio51670.cancelTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year left empty.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio51670.formatTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    Audio51670.resetTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
