package com.evriren.bestapp;

/**
 * Passes stream lookup results for one item to the activity and keeps the HTML of selected error
 * responses.
 */
final class TrackLoadCallback implements StreamInfoTask.Callback {
	final Audio51834 activity;

	final AudioItem item;

	TrackLoadCallback(Audio51834 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onResponse(String html, int errorCode) {
		// Only responses with error code -3 or -1 are remembered.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
