/*
 * Runnable holding an Audio51651; each run drops its managed dialog 3 and reports, through the
 * unable_to_get_track_info string, that track info is unavailable.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51651TrackInfoError
  implements Runnable
{
  final Audio51651 outer;

  Audio51651TrackInfoError(Audio51651 activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Removes dialog 3 and shows a long toast.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
