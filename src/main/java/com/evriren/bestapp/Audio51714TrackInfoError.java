/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 * Dialog 2 is not opened.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51714TrackInfoError implements Runnable
{
    final Audio51714 outer;
    
    Audio51714TrackInfoError(final Audio51714 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
