/*
 * Passes the stream-info result for one Audio51663 track to showTrackInfo, along with that track.
 */
package com.evriren.bestapp;

final class Audio51663StreamInfoCallback implements StreamInfoTask.Callback {
   final Audio51663 audio;
   final AudioItem item;

   Audio51663StreamInfoCallback(Audio51663 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 save the text in lastTrackHtml; -2 and any other code fall through to
      // the empty default.
      switch(errorCode) {
      case -3:
      case -1:
         this.audio.lastTrackHtml = html;
      case -2:
      default:
      }
   }
}
