package com.evriren.bestapp;

final class Audio51651TrackInfoFallback
  implements Runnable
{
  final Audio51651 this$0;
  final AudioItem val$selected;

  Audio51651TrackInfoFallback(Audio51651 activity, AudioItem selected)
  {
    this.this$0 = activity;
    this.val$selected = selected;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with only the title and description. Every other field is cleared.
    this.this$0.removeDialog(3);
    this.this$0.resetTitleBlink();
    this.this$0.infoTitle = this.val$selected.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$selected.description;
    this.this$0.infoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
