/*
 * Keeps the audio cache map for the current cache file and coordinates the helper services that
 * download, save, load and update it, all through local broadcasts. Public calls such as download,
 * deleteItem and setCurrentItem change the map or start FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater. The four inner receivers take the replies from those
 * services, update item status, the pending-download set and the active-download counter, and
 * rebroadcast the AudioCache actions to the app. A static registry holds maps by filename: a map
 * is registered by name before a save and looked up by name after a load, and it outlives any one
 * service instance. A save starts when the last active download ends, when the current file
 * changes, on request, and in onDestroy.
 */
package com.evriren.bestapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistLoader by passing item queries and updates to the current map. Once onDestroy
 * has set the map to null, those methods return empty, false or "" results instead.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Handles the replies of AudioCacheUpdater, which stores a finished download in a cache file
     * other than the current one. On SAVED it runs any autoplay intent, then either settles a
     * download that is still pending (removing its key and decrementing the counter) or only
     * rebroadcasts DOWNLOADED. CANCELLED and ERROR do nothing except release a key that is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evriren.bestapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evriren.bestapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.evriren.bestapp.extra.PATH");
                    // A PendingIntent that has been cancelled is ignored, and the download is
                    // still reported below.
                    if (intent.getBooleanExtra("com.evriren.bestapp.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // The key is still pending here only if FileDownloaderReceiver did not find it
                    // in the current map, because that receiver removes keys only inside its
                    // foundFile branch. In that case the decrement falls to this reply. Otherwise
                    // the decrement already happened there, and only the broadcast remains.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped when it empties, and isPendingDownload and
                            // addPendingDownload treat null as an empty set.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // The counter is clamped at zero because a key can enter the pending set
                        // through a DOWNLOADING broadcast without the matching increment in
                        // download(). Reaching zero saves the map and leaves the foreground;
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache file if it has unsaved changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.evriren.bestapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases a pending key, and nothing is
                // broadcast to the app for it.
                String fromUri = intent.getStringExtra("com.evriren.bestapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache file if it has unsaved changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evriren.bestapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evriren.bestapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache file if it has unsaved changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Tracks each FileDownloader transfer. A key is handled when the download was stamped with the
     * current filename, when the current map also holds the key, or, for CANCELLED and ERROR, when
     * the key is pending. DOWNLOADING marks the item and adds the key to the pending set, and
     * PROGRESS updates the notification. DOWNLOADED, CANCELLED and ERROR set the final status,
     * release the key and decrement the counter for pending keys.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.evriren.bestapp.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file A was current carries A. If the user has
            // since switched to B, sameCache is false and the record belongs to A.
            boolean sameCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.evriren.bestapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // No increment happens here, because only download() increments the counter.
                // Adding a key that download() already added leaves the set unchanged.
                if (fromUri != null && fromUri.length() > 0 && (sameCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.evriren.bestapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // When the record goes on to AudioCacheUpdater (below), its SAVED reply does the
                    // autoplay and the DOWNLOADED broadcast, so they are not done here as well.
                    boolean handedOn = (!sameCache && audioCacheFilename != null && audioCacheFilename.length() > 0);
                    // foundFile also covers a record for another file whose key exists in the
                    // current map; the current map is then marked downloaded too.
                    boolean foundFile = (sameCache || cache.hasItem(fromUri));
                    if (foundFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (!handedOn && intent.getBooleanExtra("com.evriren.bestapp.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // This is read before the removal below, so it records whether this
                        // download was still pending. sameCache counts as pending even when the
                        // key was never added, and the zero clamp absorbs that decrement.
                        boolean pendingDownload = (sameCache || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (!handedOn)
                            broadcastDownloaded(fromUri, toPath);
                        if (pendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache file if it has unsaved changes
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the key was found in the current map, so the other
                    // file gets the path even when the current map knows nothing of the key. With
                    // A stamped and B current, handedOn is true and the updater's SAVED reply does
                    // the autoplay. With an empty stamp, this is skipped and the branch above did
                    // everything.
                    if (!sameCache) {
                        // Send to the AudioCacheUpdater to store with the specified filename
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updater = new Intent("com.evriren.bestapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                        updater.putExtras(intent.getExtras());
                                    updater.putExtra("com.evriren.bestapp.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updater.putExtra("com.evriren.bestapp.extra.KEY", fromUri);
                                    updater.putExtra("com.evriren.bestapp.extra.PATH", toPath);
                                    // AudioCacheUpdaterReceiver listens for this service's SAVED,
                                    // CANCELLED and ERROR broadcasts.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            } else if ("com.evriren.bestapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only the base name is shown: "/music/song.mp3" becomes "song.mp3". A backslash
                // is looked for only when the path has no slash.
                if (fromUri != null && fromUri.length() > 0 && (sameCache || cache.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.evriren.bestapp.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.evriren.bestapp.extra.TOTAL_BYTES", 0L);
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null) {
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0)
                            pos = filename.lastIndexOf('\\');
                        if (pos >= 0)
                            filename = filename.substring(pos + 1);
                    } else {
                        filename = "";
                    }
                    // The shared builder is changed in place, and download() resets only its text.
                    // Byte counts are narrowed to int for the progress bar, and a missing
                    // TOTAL_BYTES gives a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progress, false)
                            .build();
                    // It uses the same id as the foreground notification in download(), so it
                    // replaces that notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evriren.bestapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A key found only in the pending set is accepted too, for example after a switch
                // to a file whose map lacks it. The status is then left alone because the current
                // map has no such item.
                if (fromUri != null && fromUri.length() > 0 && (sameCache || cache.hasItem(fromUri) || isPendingDownload(fromUri))) {
                    if (sameCache || cache.hasItem(fromUri))
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean pendingDownload = (sameCache || isPendingDownload(fromUri));
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache file if it has unsaved changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evriren.bestapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameCache || cache.hasItem(fromUri) || isPendingDownload(fromUri))) {
                    if (sameCache || cache.hasItem(fromUri))
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A message from the downloader is sent out with the key. Without one,
                    // broadcastError sends an empty EXTRA_FILE.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcast.putExtra(EXTRA_FILE, fromUri);
                        localBroadcaster.sendBroadcast(broadcast);
                    } else
                        broadcastError();
                    boolean pendingDownload = (sameCache || isPendingDownload(fromUri));
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache file if it has unsaved changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Takes AudioCacheSaver replies for the file in savingFilename only, and a reply for any other
     * name is ignored. Each outcome clears savingFilename so startSaver accepts that file again,
     * then starts a queued load if a name is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();
            if ("com.evriren.bestapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean sameFile = filename != null && filename.equals(savingFilename);
                if (sameFile) {
                    // lastSaveTime takes the change time captured when the save started, not the
                    // time now. Example: if a save captured 1000 and a status changed at 1200
                    // while it ran, then 1200 > 1000 keeps hasUnsavedChanges true, so the later
                    // change is saved next time.
                    lastSaveTime = savingChangeTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evriren.bestapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean sameFile = filename != null && filename.equals(savingFilename);
                if (sameFile) {
                    // A cancelled save leaves lastSaveTime alone, so the changes still count as
                    // unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evriren.bestapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean sameFile = filename != null && filename.equals(savingFilename);
                if (sameFile) {
                    // A failed save likewise leaves lastSaveTime unchanged and reports a generic
                    // error.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Takes AudioCacheLoader replies. With MERGE_AND_DELETE set, as on requests from loadAndMerge,
     * a loaded file is merged into the current map, then deleted from storage and marked not
     * found. Without it, a load of the current file makes its registered map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evriren.bestapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evriren.bestapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge of the current file into itself is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is fetched by name from the static registry, and the
                            // reply is ignored if nothing is registered under that name.
                            AudioCacheMap mergingCache = getCacheMap(filename);
                            if (mergingCache != null) {
                                if (mergingCache != null) {
                                    mergingCache.deleteListener = cacheListener;
                                    mergingCache.statusListener = cacheStatusListener;
                                    // The current map is passed into the loaded map's merge. The
                                    // loaded map then replaces it and is registered under the
                                    // current filename, so the merged entries are saved under that
                                    // name rather than the merged file's name.
                                    if (mergingCache != cache && cache != null)
                                        mergingCache.merge(cache);
                                    cache = mergingCache;
                                    putCacheMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs in FileDeleteTask, and its result is
                                // not used.
                                File deleteFile = getFileStreamPath(filename);
                                String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Nothing to do once the merged cache file is gone
                                        }
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                    deleteTask.execute(deletePath);
                                }
                                // The not-found marker stops loadAndMerge from requesting this
                                // file again. Removing the registry entry means the old name no
                                // longer points at the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Stamping the change time makes hasUnsavedChanges true, so the
                                // merged map is written at the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // This is matched against currentFilename, not loadingFilename.
                        boolean sameFile = filename.equals(currentFilename);
                        if (sameFile) {
                            // loadingFilename still holds this name during switchCache when the
                            // load came through loadFile. So if no map is registered, the loadFile
                            // call inside switchCache hits its own guard and no second load
                            // starts. If the registered map is still the one switchCache put there
                            // before the load, it equals cache and no merge happens.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.evriren.bestapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a reply for the load in progress is reported. Clearing loadingFilename lets
                // loadFile request the same file again.
                boolean sameFile = filename != null && filename.equals(loadingFilename);
                if (sameFile) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evriren.bestapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.evriren.bestapp.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked so that loadAndMerge skips it from
                // now on, and nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    boolean sameFile = filename != null && filename.equals(loadingFilename);
                    if (sameFile) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.evriren.bestapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.evriren.bestapp.extra.MERGE_AND_DELETE", false);
                // Errors while merging are dropped and leave no marker, so loadAndMerge may
                // request that file again.
                if (!mergeAndDelete) {
                    boolean sameFile = filename != null && filename.equals(loadingFilename);
                    if (sameFile) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Actions this service sends on LocalBroadcastManager; each broadcast method adds
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.evriren.bestapp.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.evriren.bestapp.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.evriren.bestapp.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.evriren.bestapp.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.evriren.bestapp.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.evriren.bestapp.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.evriren.bestapp.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.evriren.bestapp.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.evriren.bestapp.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used in those broadcasts and in the intents sent to FileDownloader. EXTRA_FILE
     * carries the item key in status and error broadcasts, or an empty string from broadcastError.
     */
    public static final String EXTRA_FROM_URI = "com.evriren.bestapp.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.evriren.bestapp.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.evriren.bestapp.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.evriren.bestapp.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.evriren.bestapp.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.evriren.bestapp.extra.FILE";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM do nothing there beyond starting the
     * service.
     */
    public static final String ACTION_START = "com.evriren.bestapp.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.evriren.bestapp.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.evriren.bestapp.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.evriren.bestapp.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.evriren.bestapp.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.evriren.bestapp.AudioCache.action.DELETE";

    /**
     * The registry is static, so every instance in the process shares it and onDestroy does not
     * clear it. putCacheMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // [filename] = AudioCacheMap
    @Override
    public boolean onUnbind(Intent intent) {
        // Indicates that we support onRebind
        return true;
    }

    /**
     * Registers a map under a filename, or removes the entry when the map is null. A null or empty
     * filename is ignored, so the registry never holds the empty name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return (cacheMaps != null ? cacheMaps.get(filename) : null);
        } else {
            return null;
        }
    }

    /**
     * This is declared before cache because field initializers run in textual order. Declared
     * later, it would still be null when cache's constructor receives it.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            // Called when an item gets deleted from the list
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // The message comes from a string resource with the path as its format argument.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for currentFilename. switchCache and merges replace it, and onDestroy sets it to
     * null. Its status listener is attached in onCreate, because cacheStatusListener is
     * initialized after this field.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * Each status change the map reports stamps lastChangeTime, which hasUnsavedChanges compares.
     * It then rebroadcasts STATUS_CHANGE with the state's enum name and passes the change to
     * statusListener when one is set.
     */
    private PlaylistLoader.StatusCallback cacheStatusListener = new PlaylistLoader.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            long timeStamp = System.currentTimeMillis();
            lastChangeTime = timeStamp;
            // Called when the status of an item in the cache changes
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, key);
            localBroadcaster.sendBroadcast(broadcast);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    /**
     * Name of the file AudioCacheSaver is writing, empty when none. startSaver refuses a second
     * save of the same name, and the saver receiver ignores replies for other names.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being loaded through loadFile, empty when none. It guards against duplicate
     * loads the same way.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String queuedFilename = "";
    /**
     * File the current map belongs to. It stays empty until setCurrentItem first names one, and
     * download() stamps it on each download as AUDIO_CACHE_FILENAME.
     */
    private String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys with a transfer in flight; the field is null rather than an empty set when there are
     * none.
     */
    private Set<String> pendingDownloads;
    private PlaylistLoader.StatusCallback statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() that have not finished yet. The service stays in the
     * foreground while this is above zero.
     */
    private int activeDownloads;
    /**
     * lastChangeTime is stamped on status changes and merges. lastSaveTime is set from
     * savingChangeTime when a save completes, and savingChangeTime is the lastChangeTime captured
     * when the running save began.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingChangeTime;

    LocalBroadcastManager localBroadcaster;

    /**
     * Writes a notfound_ flag for the filename to the service's private preferences, and
     * loadAndMerge reads the same key. apply() commits asynchronously. The method is static, so it
     * needs only a Context.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current file only when a change has been stamped after the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Nothing happens for an empty name, for a null map, or while the same file is being
        // saved. The map is registered under the name because the intent carries only the
        // filename.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // The change time is captured now, so a completed save marks as saved only the changes
            // made up to this point.
            savingChangeTime = lastChangeTime;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the filename has no registered map, the service starts from an empty map (with merge
     * set, from the map now in use) and loads the file. Otherwise it adopts the registered map.
     * With merge set, the entries of the map now in use are folded into it first. currentFilename
     * changes in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap mergingCache = getCacheMap(filename);
        boolean newCache = (mergingCache == null);
        if (newCache) {
            // With merge set, the current map object itself is kept and registered under the new
            // name, so its entries carry over. Otherwise a fresh map is used.
            if (!merge || cache == null)
                cache = new AudioCacheMap(cacheListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(filename, cache);
            // Requests the file's contents; loadFile skips a name that is already loading.
            loadFile(filename);
        } else {
            mergingCache.deleteListener = cacheListener;
            mergingCache.statusListener = cacheStatusListener;
            // Skips merging a map into itself.
            if (merge && cache != null && mergingCache != cache)
                mergingCache.merge(cache);
            cache = mergingCache;
        }
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 1500 after a save completed with 1200 gives 1500 > 1200, which is
        // true. Equal times mean nothing has changed since.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused both for the foreground notification and for progress updates on the
     * audio_cache channel that onCreate creates. The notification is ongoing, alerts only once and
     * shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public AudioCacheService() {
    }
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Creates the set on first use; ArraySet ignores a key that is already present.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * A generic error with an empty EXTRA_FILE, used when no message or key is available.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading, and the loader
     * receiver clears loadingFilename when a reply matches it. Loading the queued name also clears
     * the queue.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void setProgress(String key, int percentProgress) {
        if (cache != null)
            cache.setProgress(key, percentProgress);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null)
            cache.setStatus(key, state);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    @Override
    public CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        if (cache != null)
            return cache.hasItem(key);
        return false;
    }

    @Override
    public boolean isDownloaded(String key) {
        if (cache != null)
            return cache.isDownloaded(key);
        return false;
    }

    @Override
    public String getPath(String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    /**
     * The on-disk path of an entry's stored file name (CacheItem.fileName): that name in the
     * cache's directory.
     */
    public String getItemPath(String fileName) {
        if (cache != null)
            return new File(cache.getDirectory(), new File(fileName).getName()).getPath();
        return "";
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when the key is already pending, when a downloaded file still exists (marking
     * the item READY and broadcasting ALREADY_IN_CACHE), or when a FileDownloader has been
     * started. Returns false when there is no map, the key is empty, or CacheSettings reports the
     * cache unavailable.
     */
    @Override
    public boolean download(String key, boolean redownload, boolean autoplay, PendingIntent pendingIntent) {
        // A second request for a pending key starts nothing and leaves the counter unchanged.
        if (isPendingDownload(key))
            return true;
        boolean downloading = false;
        if (cache != null && key != null && key.length() > 0) {
            // redownload skips this check. A record marked downloaded whose file has gone falls
            // through to a fresh download.
            if (!redownload && cache.isDownloaded(key)) {
                String destPath = cache.getPath(key);
                File destFile = new File(destPath);
                if (destFile.exists()) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, key);
                    broadcast.putExtra(EXTRA_TO_PATH, destPath);
                    localBroadcaster.sendBroadcast(broadcast);
                    // Here downloading means handled, which also skips the new download below.
                    downloading = true;
                }
            }
            if (!downloading && CacheSettings.isCacheAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter goes up, before startForeground, only where a downloader starts: its
                // terminal broadcast is the one decrement to zero that saves and leaves foreground
                // state.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                File destDir = new File(cache.getDirectory());
                destDir.mkdirs();
                // The generated path is stored on the item first and then read back for the extra,
                // so the downloader writes to the path the map holds.
                String toPath = cache.generatePath(key);
                cache.setPath(key, toPath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, key);
                download.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                download.putExtra("com.evriren.bestapp.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.evriren.bestapp.extra.AUTOPLAY", autoplay);
                // Stamps the filename that is current now. FileDownloaderReceiver compares it with
                // currentFilename to decide whether the result belongs to the current map.
                download.putExtra("com.evriren.bestapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.evriren.bestapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    download.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", pendingIntent);
                // The downloader is told not to overwrite an existing file and to reject HTML
                // responses.
                download.putExtra("com.evriren.bestapp.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                download.putStringArrayListExtra("com.evriren.bestapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(download);
                // If the downloader's DOWNLOADING broadcast later adds the same key, the set
                // ignores the duplicate.
                addPendingDownload(key);
                downloading = true;
            }
        }
        return downloading;
    }

    final void broadcastDeleted(String fromUri, String atPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, atPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Requires a non-null filename. Nothing is requested for the current file or for a name marked
     * not found. Otherwise the loader runs with MERGE_AND_DELETE, and unlike loadFile this does
     * not set loadingFilename, so the loader receiver's merge branch handles the reply.
     */
    @Override
    public void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean hasMarker = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    final String key = "notfound_" + filename;
                    hasMarker = prefs.getBoolean(key, false);
                }
            }
            if (!hasMarker && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.evriren.bestapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Requires a non-null filename; an empty one is ignored. When a file is already current, its
     * map is registered and saved under the old name, then switchCache picks or loads the map for
     * the new file without merging. When no file has been current yet, switchCache carries the
     * unnamed map into the new file. Example: downloads made before any file was chosen keep their
     * entries when setCurrentItem("a") first runs.
     */
    @Override
    public void setCurrentItem(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Offload previous filename cache
                    putCacheMap(currentFilename, cache);
                    // The save starts before the switch, while cache still refers to the old map,
                    // because saveCache saves whatever map cache refers to.
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * A null set counts as empty, and a null key is never pending.
     */
    boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @Override
    public boolean downloadItem(String key) {
        PendingIntent pendingIntent = null;
        // A plain download: an existing file is reused and nothing plays automatically.
        return download(key, false, false, pendingIntent);
    }

    /**
     * Sends a CANCEL to FileDownloader only for an item that is QUEUED or DOWNLOADING in the
     * current map. The counter and pending set change only when a CANCELLED broadcast comes back.
     */
    @Override
    public void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.evriren.bestapp.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra(EXTRA_FROM_URI, key);
                cancel.putExtra("com.evriren.bestapp.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.evriren.bestapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true for an item recorded as downloaded while the cache is available. An existing
     * file is deleted in the background and the item is reset in the callback. A missing file
     * resets the item at once with no DELETED broadcast, and an empty path changes nothing.
     * Returns false for items not downloaded.
     */
    @Override
    public boolean deleteItem(final String uri) {
        boolean deleting = false;
        if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable()) {
            if (cache.isDownloaded(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    // The callback reads the cache field when it runs, so it
                                    // updates whichever map is current at that time.
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                        deleteTask.execute(path);
                        deleting = true;
                    } else {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        deleting = true;
                    }
                } else {
                    deleting = true;
                }
            }
        }
        return deleting;
    }

    /**
     * Clients get a ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * On Android O and later the audio_cache channel must exist before startForeground posts to
     * it. The channel has low importance, is hidden on the lock screen, and has no badge, lights
     * or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the EMPTY sentinel as well as null, so the status listener is never set on
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(cacheListener);
        cache.statusListener = cacheStatusListener;
        // Each receiver is created and registered only once. The four filters cover the broadcasts
        // of the four helper services, and each filter includes CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evriren.bestapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evriren.bestapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evriren.bestapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evriren.bestapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evriren.bestapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evriren.bestapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Resetting the in-progress name lets this instance's first save start; the loader
                // block below does the same for loads.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evriren.bestapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evriren.bestapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evriren.bestapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evriren.bestapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evriren.bestapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so this instance no longer handles the reply to the final
     * save. savingFilename is cleared before saveIfChanged, so that save starts even if a save of
     * the same file was still running. The map's listeners are then detached because the map can
     * remain in the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache file if it has unsaved changes
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null; // Cut-off from listeners
            cache.deleteListener = null; // Cut-off from deleter
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requires a non-null intent and action. With START_NOT_STICKY, the system does not recreate
     * the service after killing it unless start requests are pending, so no restart delivers a
     * null intent here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to the current file. If both are empty, saveCache and
            // loadFile ignore the empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0
                    )
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save runs subject to startSaver's checks.
            boolean ifChanged = intent.getBooleanExtra("com.evriren.bestapp.extra.ONLY_IF_CHANGED", false);
            boolean unsaved = hasUnsavedChanges();
            if (!ifChanged || unsaved) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0
                    )
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.evriren.bestapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
            // OVERWRITE becomes download()'s redownload flag, and the autoplay intent is passed on
            // unchanged.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
