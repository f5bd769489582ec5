package com.evriren.bestapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    final Audio51695 outer;

    TrackInfoErrorRunnable(Audio51695 audio51695)
    {
        outer = audio51695;
    }

    @Override
    public final void run()
    {
        // Dialog 3 goes away before the message is shown.
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
