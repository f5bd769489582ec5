package com.evriren.bestapp;

final class Audio51651TrackInfoReceiver
  implements TrackInfoListener
{
  final Audio51651 this$0;
  final AudioItem val$selected;

  Audio51651TrackInfoReceiver(Audio51651 activity, AudioItem selected)
  {
    this.this$0 = activity;
    this.val$selected = selected;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.resetTitleBlink();
    this.this$0.infoTitle = this.val$selected.title;
    // With no track info, the dialog still shows the title and description, with empty artist,
    // album and year.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$selected.description;
    this.this$0.infoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
