/*
 * Runnable that dismisses dialog 3 of the Audio51850, then shows the unable_to_get_track_info text
 * as a long toast.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51850TrackInfoError
    implements Runnable {

    Audio51850TrackInfoError(Audio51850 playstreamactivity) {

        outer = playstreamactivity;

    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();

    }

    final Audio51850 outer;
}
