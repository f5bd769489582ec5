/*
 * Runnable for an Audio51693 that closes dialog 3, then shows a long unable_to_get_track_info
 * toast.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51693TrackInfoError implements Runnable
{
  final Audio51693 owner;

  Audio51693TrackInfoError(Audio51693 owner)
  {
	super();
	this.owner = owner;
  }

  @Override
  public final void run()
  {
	this.owner.removeDialog(3);
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
