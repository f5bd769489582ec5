package com.evriren.bestapp;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio51932 activity;
	
	TrackInfoErrorRunnable(Audio51932 audio51932) {
		activity = audio51932;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before the message appears.
		activity.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
