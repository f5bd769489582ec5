package com.evriren.bestapp;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio51834 activity;

	final AudioItem item;

	TrackInfoCallback(Audio51834 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The views are reset before the new fields are assigned. A null info still opens the
		// panel, with artist, album and year blanked so no earlier track's values remain.
		this.activity.removeDialog(3);

		Audio51834.resetTrackInfoViews(this.activity);
		
		this.activity.infoTitle = this.item.title;
		if (info != null) {
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoYear = info.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		Audio51834.updateTrackInfoViews(
				this.activity);

		this.activity.showingTrackInfo = true;

		Audio51834.refreshTrackInfoPanel(
				this.activity);

		this.activity.showDialog(2);
	}
}
