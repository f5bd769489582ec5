package com.evriren.bestapp;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks. A screen keeps whichever one runs in one field of this
 * type, starts it with its one input (a URL or an asset's file descriptor) and cancels it when the
 * progress dialog is cancelled or the screen goes.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object>
{
}
