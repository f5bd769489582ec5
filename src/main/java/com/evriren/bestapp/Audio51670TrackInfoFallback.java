/*
 * Runnable holding an Audio51670 and one AudioItem; when run, it closes dialog 3, stops the blink
 * and opens dialog 2 filled from the item alone, reading no tags.
 */
package com.evriren.bestapp;

final class Audio51670TrackInfoFallback implements Runnable
{
  final Audio51670 activity;
  final AudioItem item;

  Audio51670TrackInfoFallback(Audio51670 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description in dialog 2, with all other fields
    // blank.
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll goes back to 0 and showingTrackInfo is set before showDialog(2) opens the dialog.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
