package com.evriren.bestapp;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: each track URI (the key) maps to the CacheItem of its
 * download. A setter creates the entry of a key it does not hold yet.
 */
public class AudioCacheMap {
    /**
     * Called when an item gets deleted from the list.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared empty placeholder. AudioCacheService replaces it before it attaches listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    /**
     * Told of every change of an entry's state.
     */
    public PlaylistLoader.StatusCallback statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map that write() wrote.
     */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        return map;
    }

    public void write(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        stream.writeObject(new HashMap<String, CacheItem>(items));
        stream.flush();
    }

    /**
     * Folds the other map's entries into this one. An entry of this map is kept only while its
     * file is downloaded.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!isDownloaded(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the entry, or an empty one (state NONE) for an unknown key.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    private CacheItem itemToSet(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = itemToSet(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }

    public boolean isDownloaded(String key) {
        return getItem(key).pinned;
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemToSet(key).pinned = downloaded;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    public void setPath(String key, String path) {
        itemToSet(key).fileName = path;
    }

    public void setProgress(String key, int percentProgress) {
        itemToSet(key).progress = percentProgress;
    }

    /**
     * The folder of downloaded tracks: the app's own files folder on external storage, which
     * needs no permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evriren.bestapp/files/audio_cache").getPath();
    }

    /**
     * A path in getDirectory() for the key: its hash, then the last segment of its URI, so
     * "http://host/a/b.mp3" gives ".../audio_cache/1a2b3c4d_b.mp3".
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return getDirectory() + "/" + Integer.toHexString(key.hashCode())
                + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
    }
}
