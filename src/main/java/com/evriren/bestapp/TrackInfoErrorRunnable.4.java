package com.evriren.bestapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(final Audio51997 audioActivity1) {
		audio = audioActivity1;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast, but leaves the track fields and dialog 2 untouched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	final Audio51997 audio;
}
