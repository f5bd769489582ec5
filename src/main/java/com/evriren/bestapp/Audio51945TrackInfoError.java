/*
 * Closes dialog 3 of the Audio51945 screen, then shows a long toast saying track info could not be
 * got.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51945TrackInfoError
    implements Runnable
{

    final Audio51945 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio51945TrackInfoError(Audio51945 audio51945)
    {
        this.outer = audio51945;
    }
}
