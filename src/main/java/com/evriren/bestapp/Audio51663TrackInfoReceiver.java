/*
 * Receives the tags read for one AudioItem and shows them in the Audio51663 track info dialog. The
 * title and description come from the item given at construction, and artist, album and year come
 * from the tag result.
 */
package com.evriren.bestapp;

final class Audio51663TrackInfoReceiver implements TrackInfoListener {
   final Audio51663 audio;
   final AudioItem item;

   Audio51663TrackInfoReceiver(Audio51663 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Closes dialog 3 and fills every trackInfo field before setting showingTrackInfo and calling
    * showDialog(2), so the dialog opens on the new values.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.hideTitleBlink();
      this.audio.trackInfoTitle = this.item.title;
      // With a null result the dialog still opens, and artist, album and year are set to empty
      // strings rather than kept from an earlier track.
      if(info != null) {
         Audio51663 artistTarget = this.audio;
         String artist = info.artist;
         artistTarget.trackInfoArtist = artist;
         Audio51663 albumTarget = this.audio;
         String album = info.album;
         albumTarget.trackInfoAlbum = album;
         Audio51663 yearTarget = this.audio;
         String year = info.year;
         yearTarget.trackInfoYear = year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Tag results hold no stream statistics, so the stream text is emptied each time.
      this.audio.trackInfoShoutcast = "";
      Audio51663 descriptionTarget = this.audio;
      String description = this.item.description;
      descriptionTarget.trackInfoDescription = description;
      // The scroll offset starts again at 0 for this track.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
