/*
 * Runnable that replaces the waiting dialog 3 with info dialog 2 for one item, starting the title
 * blink and using only the item's title and description.
 */
package com.evriren.bestapp;

final class Audio51984TrackInfoFallback implements Runnable
{
	final Audio51984 audio;
	final AudioItem item;
	
	Audio51984TrackInfoFallback(final Audio51984 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.startTitleBlink();
		audio.trackInfoTitle = item.title;
		// The tag fields are blanked.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
