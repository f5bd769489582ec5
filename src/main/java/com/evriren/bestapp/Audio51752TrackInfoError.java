/*
 * Runnable that removes dialog 3 from the activity and then shows a long toast. Dialog 2 and the
 * track info fields are left untouched.
 */
package com.evriren.bestapp;

import android.widget.Toast;

// Reports that the track info could not be fetched.
final class Audio51752TrackInfoError implements Runnable {
    private final Audio51752 activity;

    Audio51752TrackInfoError(Audio51752 audio51752) {
        this.activity = audio51752;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
