/*
 * Runnable bound to an Audio51663; each time it runs, it reports with the unable_to_get_track_info
 * string that the track info could not be got.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51663TrackInfoError implements Runnable {
   final Audio51663 audio;

   Audio51663TrackInfoError(Audio51663 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Closes dialog 3 before showing a long toast.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
