/*
 * Fills the activity's track-info fields from the item's own title and description only, blanking
 * artist, album, year and shoutcast and resetting the scroll, then removes dialog 3 and shows
 * dialog 2.
 */
package com.evriren.bestapp;

final class TrackInfoFallbackRunnable implements Runnable {

	TrackInfoFallbackRunnable(final Audio51997 audioActivity1,
			final AudioItem item1) {
		audio = audioActivity1;
		item = item1;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.showTitleBlink();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";				
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio51997 audio;
	final AudioItem item;
}
