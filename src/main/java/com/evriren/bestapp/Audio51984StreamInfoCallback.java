/*
 * Passes a stream info result for one item to showDialogForTrack; an error with code -3 or -1
 * stores the URL in lastUrl, and other codes are dropped.
 */
package com.evriren.bestapp;

final class Audio51984StreamInfoCallback implements StreamInfoTask.Callback {
	final Audio51984 audio;
	final AudioItem item;
	
	Audio51984StreamInfoCallback(final Audio51984 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LoadResult result)
	{
		audio.showDialogForTrack(item, result);
	}
	
	@Override
	public final void onError(final String url, final int error)
	{
		if(error == -3 
				|| error == -1)
        	audio.lastUrl = url;
	}
}
