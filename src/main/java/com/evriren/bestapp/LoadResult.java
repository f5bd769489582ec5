package com.evriren.bestapp;

/**
 * A stream server's status, as its status page reports it. A status of 0 means offline.
 */
public class LoadResult
{
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one result that stands for no status; callers compare with it by reference. */
    public static LoadResult empty()
    {
        return EMPTY;
    }

    /** The title of the song now streamed, "" when the server names none. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
