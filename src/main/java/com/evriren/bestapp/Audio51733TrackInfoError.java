/*
 * Runnable that closes dialog 3 on Audio51733 and shows a long toast saying track info could not
 * be obtained.
 */
package com.evriren.bestapp;

import android.widget.Toast;

final class Audio51733TrackInfoError
    implements Runnable
{

	  private final Audio51733 outer;
    
	    Audio51733TrackInfoError(Audio51733 audio51733)
	    {
	        outer = audio51733;

	    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
