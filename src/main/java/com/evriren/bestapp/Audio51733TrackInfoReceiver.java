/*
 * Listener that shows received track info on Audio51733: it closes dialog 3, stops the title
 * blink, fills the track-info fields, resets the scroll to the top and opens dialog 2.
 */
package com.evriren.bestapp;

final class Audio51733TrackInfoReceiver
	    implements TrackInfoListener

{
	private final Audio51733 outer;
	private final AudioItem item;
	
	    Audio51733TrackInfoReceiver(Audio51733 audio51733, AudioItem audioitem) {
	        outer = audio51733;
	        item = audioitem;

	    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; the title and description
        // always come from the item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
