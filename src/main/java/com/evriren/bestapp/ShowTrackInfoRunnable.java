/*
 * Runnable that fills the activity's track info fields from an AudioItem's title and description,
 * blanking the other fields.
 */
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
		activity.stopLabelBlink();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resets the scroll position so each dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
