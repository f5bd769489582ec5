/*
 * Fills the Audio51693 activity's track-info fields for one selected track once tags arrive. It
 * first closes dialog 3 and stops the title blink, then sets the fields and opens dialog 2.
 */
package com.evriren.bestapp;

final class Audio51693TrackInfoReceiver implements TrackInfoListener
{
  final Audio51693 owner;
  final AudioItem item;

  Audio51693TrackInfoReceiver(Audio51693 owner, AudioItem item)
  {
	super();
	this.owner = owner;
	this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	this.owner.removeDialog(3);
	this.owner.stopTitleBlink();
	this.owner.trackInfoTitle = this.item.title;
	// Artist, album and year come from the tags, or are blanked when none were read. Title and
	// description always come from the item.
	if (trackInfo != null) {
		this.owner.trackInfoArtist = trackInfo.artist;
		this.owner.trackInfoAlbum = trackInfo.album;
		this.owner.trackInfoYear = trackInfo.year;
	} else {
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
	}
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	// All fields are filled before the dialog is shown, so the dialog displays this track.
	this.owner.trackInfoScrollY = 0;
	this.owner.showingTrackInfo = true;
	this.owner.showDialog(2);
  }
}
