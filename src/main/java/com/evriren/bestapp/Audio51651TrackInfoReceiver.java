/*
 * Fills the Audio51651 activity's info fields for one selected track once its tags arrive. It
 * closes dialog 3 and resets the title blink before opening dialog 2.
 */
package com.evriren.bestapp;

final class Audio51651TrackInfoReceiver
  implements TrackInfoListener
{
  final Audio51651 outer;
  final AudioItem item;

  Audio51651TrackInfoReceiver(Audio51651 activity, AudioItem selected)
  {
    this.outer = activity;
    this.item = selected;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.resetTitleBlink();
    this.outer.infoTitle = this.item.title;
    // Title and description always come from the item. Artist, album and year come from the tags,
    // or are blanked when no tags were read, so no earlier track's values remain.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoShoutcast = "";
    this.outer.infoDescription = this.item.description;
    this.outer.infoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
