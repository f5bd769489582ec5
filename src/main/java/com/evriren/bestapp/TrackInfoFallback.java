/*
 * Shows track info built from the audio item alone: removes dialog 3, restarts blinking, takes
 * title and description from the item, blanks the other fields, resets scroll, then opens dialog
 * 2.
 */
package com.evriren.bestapp;

final class TrackInfoFallback implements Runnable {
	final Audio51834 activity;

	final AudioItem item;

	TrackInfoFallback(Audio51834 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		this.activity.restartBlink();

		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.infoScrollY = 0;

		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
