/*
 * Runnable holding an Audio51651 and one AudioItem; when run, it closes dialog 3, resets the title
 * blink and opens dialog 2 filled only from the item, without reading any tags.
 */
package com.evriren.bestapp;

final class Audio51651TrackInfoFallback
  implements Runnable
{
  final Audio51651 outer;
  final AudioItem item;

  Audio51651TrackInfoFallback(Audio51651 activity, AudioItem selected)
  {
    this.outer = activity;
    this.item = selected;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with only the title and description. Every other field is cleared.
    this.outer.removeDialog(3);
    this.outer.resetTitleBlink();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoShoutcast = "";
    this.outer.infoDescription = this.item.description;
    // The scroll offset goes back to 0 and showingTrackInfo is set before showDialog(2), so the
    // dialog is prepared with these values.
    this.outer.infoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
