/*
 * Shows the Audio51659 info dialog using only the item's own data when no tags are available.
 * Dialog 3 is removed and the blink reset before dialog 2 opens.
 */
package com.evriren.bestapp;

final class Audio51659TrackInfoFallback implements Runnable {
   final Audio51659 audio;
   final AudioItem item;

   Audio51659TrackInfoFallback(Audio51659 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetBlink();
      Audio51659 titleTarget = this.audio;
      String title = this.item.title;
      titleTarget.trackInfoTitle = title;
      // Artist, album, year and stream info are all blanked, while title and description come from
      // the item. The scroll offset starts at 0.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      Audio51659 descriptionTarget = this.audio;
      String description = this.item.description;
      descriptionTarget.trackInfoDescription = description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
