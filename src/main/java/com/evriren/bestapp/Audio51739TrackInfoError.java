/*
 * Runnable that closes dialog 3 on the outer activity and shows a long toast saying track info
 * could not be fetched, without opening dialog 2.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51739TrackInfoError implements Runnable
{
    final Audio51739 outer;

    Audio51739TrackInfoError(Audio51739 audio)
    {
        super();
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
