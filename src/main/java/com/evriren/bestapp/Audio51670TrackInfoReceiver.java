/*
 * Fills the Audio51670 activity's track-info fields for one selected track from tags read in the
 * background, then shows the info dialog.
 */
package com.evriren.bestapp;

final class Audio51670TrackInfoReceiver implements TrackInfoListener
{
  final Audio51670 activity;
  final AudioItem item;

  Audio51670TrackInfoReceiver(Audio51670 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed and the blink stopped before the fields are filled and dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    // Title and description always come from the item, never from the tags.
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // A null result, when no tags could be read, blanks artist, album and year instead of
      // keeping the previous track's values.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
