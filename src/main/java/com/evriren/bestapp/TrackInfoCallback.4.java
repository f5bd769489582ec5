package com.evriren.bestapp;

/**
 * Forwards stream-info results to the activity together with the item they were requested for.
 */
final class TrackInfoCallback implements StreamInfoTask.Callback {

	TrackInfoCallback(final Audio51997 audioActivity1, final AudioItem item1) {
		audio = audioActivity1;
		item = item1;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.handleLoadResult(item, result);
	}
	
	@Override
	public final void onCallState(String html, int callState) {
		// Only call states -3 and -1 keep the html; other states leave lastHtml as it was.
		if (callState == -3 || callState == -1) {
			audio.lastHtml = html;
		}		
	}
	
	final Audio51997 audio;
	final AudioItem item;
}
