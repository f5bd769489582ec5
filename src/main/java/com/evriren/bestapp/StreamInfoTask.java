package com.evriren.bestapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's SHOUTcast server: its page /7.html, whose text is one
 * line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A failure is told to onError with a code: -1 the server could not be reached or read, -2 it
 * answered with an HTTP error status, -3 its page is not a status line. Then onResult gets the
 * empty result, so that every run ends in onResult.
 */
public class StreamInfoTask extends TrackInfoTask
{
    /** Receives the result on the UI thread. */
    public interface Callback
    {
        void onResult(LoadResult result);

        /** url is the one the task was given. */
        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    private int error;

    public StreamInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        url = (String) params[0];
        StringBuilder page = new StringBuilder();
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTcast v1 server gives the status page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    error = -2;
                    return LoadResult.empty();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; )
                    page.append(line);
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            error = -1;
            return LoadResult.empty();
        }
        try
        {
            return parse(page.toString());
        }
        catch (NumberFormatException e)
        {
            error = -3;
            return LoadResult.empty();
        }
    }

    /**
     * Reads the status line out of the page's markup. A field left out or empty reads 0 (the song
     * title ""); text with no comma, or a number field that holds no whole number, is no status
     * line and throws.
     */
    private static LoadResult parse(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 2)
            throw new NumberFormatException("no status line: " + page);
        int[] numbers = new int[6];
        for (int i = 0; i < fields.length && i < 6; i++)
            numbers[i] = fields[i].trim().isEmpty() ? 0 : Integer.parseInt(fields[i].trim());
        LoadResult result = new LoadResult();
        result.currentListeners = numbers[0];
        result.status = numbers[1];
        result.peakListeners = numbers[2];
        result.maxListeners = numbers[3];
        result.uniqueListeners = numbers[4];
        result.bitrate = numbers[5];
        if (fields.length == 7)
            result.songTitle = fields[6];
        return result;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (error != 0)
            callback.onError(url, error);
        callback.onResult((LoadResult) result);
    }
}
