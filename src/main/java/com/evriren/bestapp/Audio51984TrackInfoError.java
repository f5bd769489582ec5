/*
 * Runnable that removes dialog 3 from the Audio51984 and shows the unable_to_get_track_info text
 * as a long toast.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51984TrackInfoError implements Runnable
{
	final Audio51984 audio;
	
	Audio51984TrackInfoError(final Audio51984 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
