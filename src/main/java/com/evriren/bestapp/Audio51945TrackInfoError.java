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
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio51945TrackInfoError(Audio51945 audio51945)
    {
        this.outer = audio51945;
    }
}
