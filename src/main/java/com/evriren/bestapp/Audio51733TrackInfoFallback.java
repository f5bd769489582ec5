/*
 * Runnable that closes dialog 3, stops the title blink and fills Audio51733's track-info fields
 * from the item alone, leaving artist, album, year and shoutcast empty, then resets the scroll and
 * opens dialog 2.
 */
package com.evriren.bestapp;

final class Audio51733TrackInfoFallback
    implements Runnable
{
	
	private final Audio51733 outer;
	private final AudioItem item;
	
	    Audio51733TrackInfoFallback(Audio51733 audio51733, AudioItem audioitem)
	    {
	        outer = audio51733;
	        item = audioitem;
	    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
