/*
 * Runs playlist jobs on the IntentService worker thread: load reads a saved playlist file, expand
 * builds a full playlist from the current template playlist plus four string-array resources, and
 * save writes the current playlist to a file. The static currentPlaylist links these jobs. Load
 * and expand set it, and expand and save read it as input. Each step records a PlaylistStatus in
 * SharedPreferences, which the static getStatus helpers read from any context, and reports its
 * outcome by local broadcast. Cancel requests skip the queue in onStartCommand and mark the
 * running loader or builder cancelled.
 */
package com.evriren.bestapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio51984_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names derive from this prefix. The status preference file is named by
     * this prefix minus its trailing dot, "com.evriren.bestapp.Audio51984.PlaylistManager", so
     * changing it moves the stored status to a new file.
     */
    private static final String ACTION_PREFIX = "com.evriren.bestapp.Audio51984.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.evriren.bestapp.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Shared with callers through the static accessors; onHandleIntent reads it for expand and
     * save, and assigns it after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy, on the main thread, read them to cancel the job in progress; loader holds
     * whichever load or save ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so any load or expand the
     * same instance handles afterwards also ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
     * name, while other classes read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio51984_PlaylistManager() {
        super("Audio51984_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
        // the file however old it is; the 24-hour default in onHandleIntent applies only when the
        // extra is absent.
        Intent intent = new Intent(Audio51984_PlaylistManager.ACTION_LOAD,
                null, context, Audio51984_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. A null result comes with status STALE, NOT_FOUND or
     * ERROR_LOADING, or, when the loader ends cancelled or failed, with the status the caller set
     * (LOADING) left in place; only a successful load sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                // load saved playlist
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // Example: with maxAgeMillisecs 86,400,000 (24 hours) and a file stamped
                // 90,000,000 ms before now, age exceeds the limit and the load ends STALE with
                // null.
                long age = now - loader.timestamp;

                // with a positive maximum age, files that are too old or dated after now are stale
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // build playlist
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of playlist loading and expanding.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status persisted by setStatus, so it reflects the last job of any service
        // instance and needs no reference to the service; with no stored entry it stays UNKNOWN.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audio51984_PlaylistManager.ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            currentStatus = PlaylistStatus.valueOf(s);
        }
        return currentStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when writing throws
     * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename. Success
     * sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel request or onDestroy can reach this save while
            // it runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // send broadcast message
                Intent intent = new Intent();
                intent.setAction(Audio51984_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio51984_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager
                        .sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory field and the persisted copy; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store playlist status in local app data store
        SharedPreferences preferences = getSharedPreferences(Audio51984_PlaylistManager.ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation path reports through this one broadcast; receivers tell the
     * cases apart by the status name, and the filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio51984_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio51984_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio51984_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio51984_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager
                .sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the state of the most recent job even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call and every broadcast
        // depends on it; LocalBroadcastManager delivers only to receivers in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save (status SAVING) is left alone so the file write can finish; a
        // pending or running load, and likewise a running or pending expansion, is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // cancel loading or saving from local file
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any validation, so isLoadingOrExpanding reports the job from the
                // moment it starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // load saved playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancel overrides a playlist that
                // did load, and the FRESH status set in loadPlaylist is replaced by
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // send broadcast message
                        Intent intent1 = new Intent();
                        intent1.setAction(Audio51984_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // provide playlist for local access
                        Audio51984_PlaylistManager.currentPlaylist = playlist;
                        // provide filename and playlist id to listeners
                        intent1.putExtra(Audio51984_PlaylistManager.EXTRA_FILENAME, filename);
                        intent1.putExtra(Audio51984_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager
                                .sendBroadcast(intent1);
                    }
                } else {
                    // send broadcast message
                    Intent intent1 = new Intent();
                    intent1.setAction(Audio51984_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells listeners why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader ended failed without throwing.
                    intent1.putExtra(Audio51984_PlaylistManager.EXTRA_STATUS, status.name());
                    intent1.putExtra(Audio51984_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager
                            .sendBroadcast(intent1);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist templatePlaylist;
                Playlist expandedPlaylist = null;
                String playlistId;
                String filename;
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion uses the playlist left by an earlier load as its template, so a load
                // must have succeeded first; without one the job ends ERROR_EXPANDING.
                templatePlaylist = Audio51984_PlaylistManager.currentPlaylist;
                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = templatePlaylist.id;
                // All four array resource ids are required: a missing extra gives 0, which is not
                // a valid resource id, and getStringArray below then throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                } else {
                    if (templatePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // load xml resources
                            expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder currentExpander = expander;
                                // Set metadata from template
                                currentExpander.description = templatePlaylist.description;
                                currentExpander.author = templatePlaylist.author;
                                currentExpander.category = templatePlaylist.category;
                                currentExpander.image = templatePlaylist.image;
                                // expand template
                                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } // ! cancelled
                // Checked after building, so a cancel that arrives during addTracks or build
                // discards the result.
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(templatePlaylist);
                    if (expandedPlaylist != null) {
                        // send broadcast message
                        Intent intent1 = new Intent();
                        intent1.setAction(Audio51984_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // provide playlist for local access
                        Audio51984_PlaylistManager.currentPlaylist = expandedPlaylist;
                        // provide playlist id to listeners
                        intent1.putExtra(Audio51984_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager
                                .sendBroadcast(intent1);
                    }
                    // Saving starts only after EXPANDED is set and the expanded playlist is
                    // published; savePlaylist then moves the status to SAVING and on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment: the last loaded or expanded
                // playlist, or one set through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio51984_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before an intent is queued, so a cancel takes
        // effect while a job is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, but onHandleIntent matches no action for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
