/*
 * Runnable that shows track info built from the item alone, blanking the owner's artist, album,
 * year and shoutcast fields, resetting the scroll to zero, then swapping dialog 3 for dialog 2.
 */
package com.evriren.bestapp;

final class Audio51823TrackInfoFallback implements Runnable
{
	final Audio51823 owner;
	
	final AudioItem item;
	
	Audio51823TrackInfoFallback(Audio51823 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.startTitleBlink();
		// Only the title and description come from the item.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
