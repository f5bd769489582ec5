package com.evriren.bestapp;

/**
 * Passes the stream info result for an audio item on to the activity.
 */
final class StreamCallback implements StreamInfoTask.Callback {
	final Audio51932 activity;
	final AudioItem item;
	
	StreamCallback(Audio51932 audio51932, AudioItem item2) {
		activity = audio51932;
		item = item2;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		activity.updateTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int badHtml) {
		// Codes -1 and -3 keep the HTML in lastBadHtml; -2 and any other code are ignored.
		switch (badHtml) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		case -2:
		default:
			break;
		}
	}
}
