package com.evriren.bestapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor and hands them to the listener.
 */
public class AssetInfoTask extends TrackInfoTask
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            try
            {
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                return TrackInfo.of(retriever);
            }
            finally
            {
                retriever.release();
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A file the retriever cannot read has no tags to show.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info)
    {
        listener.onTrackInfo((TrackInfo) info);
    }
}
