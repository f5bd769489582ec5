package com.evriren.bestapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure by toast; dialog 2 is not shown.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio51993 owner;

    TrackInfoErrorRunnable(Audio51993 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // dialog 3 is shown while the track info is fetched
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
