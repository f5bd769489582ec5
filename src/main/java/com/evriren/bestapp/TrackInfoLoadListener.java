/*
 * Copies looked-up track info into the activity's track-info fields alongside the item's title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.evriren.bestapp;

final class TrackInfoLoadListener implements TrackInfoListener {

	TrackInfoLoadListener(final Audio51997 audioActivity1,
			final AudioItem item1) {
		audio = audioActivity1;
		item = item1;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.showTitleBlink();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, the same
		// values the fallback runnable sets.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are set before dialog 2 is shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio51997 audio;
	final AudioItem item;
}
