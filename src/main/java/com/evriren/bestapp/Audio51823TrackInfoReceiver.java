package com.evriren.bestapp;

final class Audio51823TrackInfoReceiver implements TrackInfoListener
{
	final Audio51823 owner;
	
	final AudioItem item;
	
	Audio51823TrackInfoReceiver(Audio51823 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// The fields are refilled. When the tags are null, artist, album and year become empty
		// strings rather than null, before showDialog(2).
		owner.removeDialog(3);
		owner.startTitleBlink();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
