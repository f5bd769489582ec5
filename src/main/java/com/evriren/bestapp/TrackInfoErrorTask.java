/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio51834 activity;

	TrackInfoErrorTask(Audio51834 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		Toast.makeText(
				this.activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
