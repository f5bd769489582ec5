/*
 * Runnable that closes dialog 3 of an Audio51670 and then shows a long unable_to_get_track_info
 * toast.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51670TrackInfoError implements Runnable
{
  final Audio51670 activity;

  Audio51670TrackInfoError(Audio51670 paramAudio)
  {
    this.activity = paramAudio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Removes dialog 3.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
