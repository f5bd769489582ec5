package com.evriren.bestapp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that decide how
 * playback moves on, and the screen that owns it (id) and the asset folder of its tracks (name and
 * folder, both the builder's key).
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String name;
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String category;
    public String image;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * Whether the playlist's tracks name a remote playlist, which the playlist manager expands on
     * its worker thread. Other playlists are built directly from the resource arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (toType(types[i]) == AudioItem.Type.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    /** Called before the screens compare their playlist with the service's; nothing to prepare. */
    public static void prepare()
    {
    }

    private static AudioItem.Type toType(String type)
    {
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return items.get(index);
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index)
    {
        return items.get(index).uri;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves back one track; from the first track only when repeating all, to the last one. */
    public void previous()
    {
        if (currentIndex > 0)
        {
            currentIndex--;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the track to play next and tells whether there is one. A track that ends under
     * ONE_TRACK repeats; past the last track, ALL_TRACKS starts over (in a new order when
     * shuffling) and OFF leaves the index on the last track.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
        {
            return isValidIndex(currentIndex);
        }
        if (currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS)
        {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            Collections.shuffle(items);
        }
        currentIndex = 0;
        return true;
    }

    /** Whether the other playlist, which may be null, is this screen's playlist. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id)
                && (name == null ? other.name == null : name.equals(other.name));
    }

    /** Whether the other is this very object. */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /** Whether the other playlist holds the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        return items.equals(other.items);
    }

    /**
     * Builds a playlist: in the screens from their resource arrays, in the playlist managers as the
     * expander that reads the arrays on the worker thread and fetches the remote playlists they
     * name. cancel() may come from another thread and stops an expansion early.
     */
    public static class PlaylistBuilder
    {
        public String key;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String image;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        private boolean failed;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.key = name;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int trackTypesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /**
         * Adds one track per entry of the four parallel arrays. A "playlist" entry is fetched and
         * its tracks are added in its place; a failed fetch makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            running = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++)
            {
                AudioItem.Type type = toType(trackTypes[i]);
                if (type == AudioItem.Type.PLAYLIST)
                {
                    try
                    {
                        fetch(files[i]);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                else
                {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            running = false;
            done = true;
            return this;
        }

        /**
         * Reads an M3U playlist: "#EXTINF:seconds,title" names the next entry; an entry of
         * unknown length (-1) is a live stream, any other a remote file.
         */
        private void fetch(String url) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !cancelled)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        String uri = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(title != null ? title : line, "", uri,
                                live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                        title = null;
                        live = false;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /** The playlist, shuffled when its mode says so, or null after a failed fetch. */
        public Playlist build()
        {
            if (failed)
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = key;
            playlist.folder = key;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                Collections.shuffle(playlist.items);
            }
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Made but not yet adding tracks. */
        public boolean isPending()
        {
            return !running && !done;
        }

        public boolean isRunning()
        {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     * state may be set to CANCELLED from another thread, which stops a load early.
     */
    public static class PlaylistLoader
    {
        public enum State
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and another IOException when it
         * cannot be read or holds no playlist; the loader is then FAILED in each case.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            InputStream in = null;
            try
            {
                in = context.openFileInput(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (state == State.CANCELLED)
                    {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            catch (IOException e)
            {
                finish(State.FAILED);
                throw e;
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
            try
            {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                finish(State.DONE);
            }
            catch (JSONException e)
            {
                finish(State.FAILED);
                throw new IOException(filename + " holds no playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            try
            {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("source", playlist.source == null ? null : playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("image", playlist.image);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", items);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                finally
                {
                    stream.close();
                }
                finish(State.DONE);
            }
            catch (IOException e)
            {
                finish(State.FAILED);
                throw e;
            }
            catch (JSONException e)
            {
                finish(State.FAILED);
                throw new IOException(e);
            }
        }

        /** Leaves a cancel that came from another thread in place. */
        private void finish(State end)
        {
            if (state != State.CANCELLED)
            {
                state = end;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context)
        {
            Playlist loaded = new Playlist();
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.folder = json.optString("folder", null);
            String source = json.optString("source", null);
            loaded.source = source == null ? null : PlaylistSource.valueOf(source);
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.description = json.optString("description", null);
            loaded.author = json.optString("author", null);
            loaded.category = json.optString("category", null);
            loaded.image = json.optString("image", null);
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.optJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("description", null),
                        item.optString("uri", null), AudioItem.Type.valueOf(item.optString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                loaded.items.add(audioItem);
            }
            loaded.currentIndex = json.optInt("currentIndex", loaded.items.isEmpty() ? -1 : 0);
            return loaded;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** The last load or save ended in an error. */
        public boolean isFailed()
        {
            return state == State.FAILED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }
}
