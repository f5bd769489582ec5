/*
 * Forwards a stream info result for one item to the owner's showTrackInfo; on errors -3 or -1 it
 * stores the received text in owner.lastBadHtml.
 */
package com.evriren.bestapp;

final class Audio51823StreamInfoCallback implements StreamInfoTask.Callback
{
	final Audio51823 owner;
	
	final AudioItem item;
	
	Audio51823StreamInfoCallback(Audio51823 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(final LoadResult trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int responseCode)
	{
		switch (responseCode)
		{
			case -3:
			case -1:
			{
				owner.lastBadHtml = html;
			}
		}
	}
}
