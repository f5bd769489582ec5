package com.evriren.bestapp;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio51932 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio51932 audio51932, AudioItem item2) {
		activity = audio51932;
		item = item2;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio51932.stopLabelBlink(activity);
		// Here the views are updated before the fields change; refreshTrackInfo runs after them.
		Audio51932.updateTrackInfoViews(activity);
		activity.trackInfoTitle = item.title;
		// Blanked so details from an earlier track are not shown with this title.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio51932.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
