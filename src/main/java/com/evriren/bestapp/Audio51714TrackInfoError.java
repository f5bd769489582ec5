package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51714TrackInfoError implements Runnable
{
    final Audio51714 this$0;
    
    Audio51714TrackInfoError(final Audio51714 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
