package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51739TrackInfoError implements Runnable
{
    final Audio51739 this$0;

    Audio51739TrackInfoError(Audio51739 audio)
    {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
