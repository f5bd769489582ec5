package com.evriren.bestapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * What a track is, by the type string the playlist names it with ("asset", "file", "stream" or
     * "playlist").
     */
    public enum Type
    {
        /** A file packaged in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote file, played and downloaded by URL. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote playlist that expansion fetches and reads into tracks. */
        PLAYLIST;

        public boolean isLive()
        {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /** Read for the now-playing text by Audio51932 (shoutcast) and Audio51997 (album artist, genre). */
    public String shoutcast;
    public String albumArtist;
    public String genre;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that matches no track. */
    public static AudioItem empty()
    {
        return new AudioItem("", "", null, Type.FILE);
    }

    /** Whether b, which may be null, is the same track as a. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameTrack(b);
    }

    /** Whether the other item, which may be null or empty, is this track. */
    public boolean isSameTrack(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == Type.FILE;
    }

    /** Whether the uri is a web address worth showing with the title. */
    public boolean isRemote()
    {
        return type == Type.FILE || type == Type.STREAM;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
        out.writeString(shoutcast);
        out.writeString(albumArtist);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            item.shoutcast = in.readString();
            item.albumArtist = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
