package com.evriren.bestapp;

/**
 * Shows the Audio51693 info dialog from the item alone when its tags cannot be read. Dialog 3
 * closes and the title blink stops, every tag field is blanked, and dialog 2 opens.
 */
final class Audio51693TrackInfoFallback implements Runnable
{
  final Audio51693 owner;
  final AudioItem item;

  Audio51693TrackInfoFallback(Audio51693 owner, AudioItem item)
  {
	super();
	this.owner = owner;
	this.item = item;
  }

  @Override
  public final void run()
  {
	this.owner.removeDialog(3);
	this.owner.stopTitleBlink();
	this.owner.trackInfoTitle = this.item.title;
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	this.owner.trackInfoScrollY = 0;
	this.owner.showingTrackInfo = true;
	this.owner.showDialog(2);
  }
}
