/*
 * Turns tags received for one item into the Audio51984's trackInfo fields: it closes dialog 3 and
 * starts the title blink, fills the fields, then opens dialog 2.
 */
package com.evriren.bestapp;

final class Audio51984TrackInfoReceiver implements TrackInfoListener
{
	final Audio51984 audio;
	final AudioItem item;
	
	Audio51984TrackInfoReceiver(final Audio51984 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		audio.removeDialog(3);
		audio.startTitleBlink();
		audio.trackInfoTitle = item.title;
		if(info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear =  info.year;
		}
		else
		{
			// Without tags the three fields become empty strings, so values from an earlier item
			// do not carry over.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear =  "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
