/*
 * Runnable that removes the owner's dialog 3, then shows the unable_to_get_track_info text as a
 * long toast.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51823TrackInfoError implements Runnable
{
	final Audio51823 owner;
	
	Audio51823TrackInfoError(Audio51823 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
