package com.evriren.bestapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its URL and hands them to the listener.
 */
public class StreamMetadataTask extends TrackInfoTask
{
    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            try
            {
                retriever.setDataSource((String) params[0], new HashMap<String, String>());
                return TrackInfo.of(retriever);
            }
            finally
            {
                retriever.release();
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A file the retriever cannot reach or read has no tags to show.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info)
    {
        listener.onTrackInfo((TrackInfo) info);
    }
}
