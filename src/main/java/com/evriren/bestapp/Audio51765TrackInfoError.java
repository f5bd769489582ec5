/*
 * Runnable that removes dialog 3 from the held Audio51765 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51765TrackInfoError implements Runnable {

    final Audio51765 audio;

    Audio51765TrackInfoError(final Audio51765 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
