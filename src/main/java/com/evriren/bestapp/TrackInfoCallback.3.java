package com.evriren.bestapp;

/**
 * Fills in the track info fields of the activity and shows the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio51932 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio51932 audio51932, AudioItem item2) {
		activity = audio51932;
		item = item2;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio51932.stopLabelBlink(activity);
		activity.trackInfoTitle = item.title;		
		// With no trackInfo, artist, album and year are blanked so values from an earlier track do
		// not remain.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio51932.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio51932.updateTrackInfoViews(activity);
		// Every field is set before showDialog(2) so the dialog shows them.
		activity.showDialog(2);
	}
}
