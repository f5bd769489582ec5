/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and records progress as
 * a status name in private SharedPreferences that the static isLoading, isExpanding and isSaving
 * helpers read back. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist and a
 * PlaylistLoader, EXPAND rebuilds the static loadedPlaylist with a PlaylistBuilder from
 * string-array resources and may then save it, and SAVE writes loadedPlaylist through
 * savePlaylist. Outcomes are sent as local broadcasts. onStartCommand runs on the main thread and
 * handles CANCEL there, so the store, expander, cancelled and status fields are shared across
 * threads and are volatile.
 */
package com.evriren.bestapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService subclass for doing Playlist-related work on a background thread
public class Audio51739_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so each failure path sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Holds the builder from the most recent EXPAND, so the LOAD cancellation check also sees a
     * builder left over from an earlier expand.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager
            playlistsChangedBroadcaster;

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Audio51739_PlaylistManager() {
        // The name is passed to IntentService, which uses it for the worker thread.
        super("Audio51739_PlaylistManager");
    }

    /**
     * Builds an Intent to run {@link Audio51739_PlaylistManager} to load a {@link Playlist}
     * The Playlist is used regardless of its age.
     * 
     * @param context Context needed to construct the Intent
     * @param playlistDataFileName Name of the file containing the play list data
     * @return an Intent to run {@link Audio51739_PlaylistManager}
     */
    static Intent createLoadIntent(Context context,
            String playlistDataFileName) {
        // Explicit component plus the LOAD action string, which onHandleIntent matches exactly.
        Intent intent = new Intent("com.evriren.bestapp.Audio51739.PlaylistManager.action.LOAD",
                null, context, Audio51739_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", playlistDataFileName);
        // A value of 0 turns off the age check in loadPlaylist; without this extra onHandleIntent
        // would fall back to 86400000 ms.
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Loads a {@link Playlist}
     *
     * @param filename
     *            Name of the file from which to load data
     * @param maxAgeMillisecs
     *            Discard the Playlist if it is more than this many milliseconds
     *            old. Ignore if the value is 0 or less.
     * @return The loaded {@link Playlist} if there are no problems, otherwise
     *         null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on cancel, failure, staleness or an exception, which onHandleIntent reports
        // as not loaded or cancelled.
        Playlist playlist = null;
        
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before load runs, so the age is measured from when loading began, not when
                // it ended.
                long currTime = System.currentTimeMillis();
                this.store.load(this, filename);
                // Neither the cancel nor the failure branch calls updateStatus, so the recorded
                // status stays at the LOADING value set by onHandleIntent.
                if (this.store.isCancelled()) {
                    // Cancelled while loading, nothing to return.
                } else if (this.store.isFailed()) {
                    // Loading did not finish, nothing to return.
                } else {
                    // The difference is in milliseconds, the same unit as maxAgeMillisecs.
                    // Example: maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // currTime give 90000000 > 86400000, so the result is STALE and null. A
                    // negative difference, meaning a timestamp later than currTime, is also
                    // treated as stale.
                    long minutesSinceLoad = currTime - this.store.timestamp;
                    
                    // Anything older than maxAgeMillisecs is ignored.
                    if (maxAgeMillisecs > 0
                            && (minutesSinceLoad < 0
                                    || minutesSinceLoad > maxAgeMillisecs)) {
                        this.updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    
                    playlist = this.store.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent assigns the static loadedPlaylist
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last recorded status of the PlaylistManager.
     * 
     * @param context
     *            Context needed to get the status
     * @return the recorded status, or UNKNOWN if none was recorded
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences managerState = context.getSharedPreferences(
                "com.evriren.bestapp.Audio51739.PlaylistManager", Context.MODE_PRIVATE);
        if (managerState != null && managerState.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name; in
            // this code only updateStatus writes the key, using status.name().
            status = PlaylistStatus
                    .valueOf(managerState.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getPrefix() {
        // Matches the preference file name and the action and broadcast strings, but not the extra
        // keys, which lack the Audio51739 segment.
        return "com.evriren.bestapp.Audio51739.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents operate on.
        loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // ERROR_SAVING is set before broadcastError because the broadcast copies this.status into
        // its STATUS extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Don't save a missing playlist or one without a file name.
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Written again here because the EXPAND path arrives with EXPANDED recorded, not SAVING.
        this.updateStatus(PlaylistStatus.SAVING);

        // onDestroy leaves this loader alone while the status is SAVING, whereas a CANCEL in
        // onStartCommand marks it cancelled regardless.
        this.store = new Playlist.PlaylistLoader(playlist);
        
        if (this.store == null) {
            return;
        }
        
        try {
            this.store.save(this, filename);
            this.updateStatus(PlaylistStatus.SAVED);
            
            // PLAYLIST_SAVED carries only the file name, not a playlist id.
            Intent intent = new Intent();
            intent.setAction("com.evriren.bestapp.Audio51739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
            this.playlistsChangedBroadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }        
    }
    
    /**
     * Update the record of what the PlaylistManager is currently doing.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set first so that a broadcastError on the same thread reports the new
        // value. commit writes synchronously, so the static readers see it once this returns.
        this.status = status;
        SharedPreferences managerState = this.getSharedPreferences(
                "com.evriren.bestapp.Audio51739.PlaylistManager", Context.MODE_PRIVATE);
        if (managerState != null) {
            SharedPreferences.Editor statusEdit = managerState.edit();
            if (statusEdit != null) {
                statusEdit.putString("STATUS", status.name());
                statusEdit.commit();
            }
        }
    }
    
    /**
     * Let interested parties know about errors encountered.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evriren.bestapp.Audio51739.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always included and comes from this.status, so callers must call updateStatus
        // before this method; the other extras are added only when non-null.
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.playlistsChangedBroadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reads the persisted value, so it reflects the last recorded state even after the service
        // has stopped.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as LOADING itself.
        return (   status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since the EXPAND path can end in savePlaylist.
        return (   status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // IntentService sets up its worker in super.onCreate, and the broadcaster must exist
        // before any intent is handled.
        super.onCreate();

        // Results are broadcast locally within the app.
        this.playlistsChangedBroadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    // Stop loading and expanding work that is still in progress.
    @Override
    public void onDestroy() {
        // Loader work is cancelled only when a save is not in progress; the builder is cancelled
        // through its own cancel method instead of a state field.
        if (   this.status != PlaylistStatus.SAVING
            && this.store != null
            && (   this.store.isRunning()
            || this.store.isPending())
                ) {
            this.store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (   this.expander != null
            && (this.expander.isRunning()
            || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without recording a status or broadcasting.
        if (intent == null){
            return;
        }
        
        String action = intent.getAction();
        
        if ("com.evriren.bestapp.Audio51739.PlaylistManager.action.LOAD".equals(action)) {
            // Recorded first so that isLoading reports true for the whole load.
            this.updateStatus(PlaylistStatus.LOADING);
            
            String filename = intent
                    .getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
            // 86400000 ms applies only when the extra is absent; createLoadIntent always sends 0.
            long maxAge = intent.getLongExtra(
                    "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            
            // Both null and empty names fail as ERROR_LOADING; broadcastError omits FILENAME when
            // it is null.
            if (filename == null || "".equals(filename)) {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAge);

            // If we have been cancelled, or our managed loader or builder was
            // cancelled, report the cancellation. Otherwise report the result.
            if (!this.cancelled
                    && (   this.store == null
                        || !this.store.isCancelled())
                    && (   this.expander == null
                        || !this.expander.isCancelled())) {
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.evriren.bestapp.Audio51739.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is assigned before sending, so receivers calling
                        // getLoadedPlaylist get this playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(
                                "com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcast.putExtra(
                                "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        this.playlistsChangedBroadcaster.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached with no cancel and a null playlist; STATUS then holds STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the loader failed silently.
                Intent intented = new Intent();
                intented.setAction(
                        "com.evriren.bestapp.Audio51739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intented.addCategory(Intent.CATEGORY_DEFAULT);
                intented.putExtra(
                        "com.evriren.bestapp.PlaylistManager.extra.STATUS",
                        this.status.name());
                intented.putExtra(
                        "com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
                this.playlistsChangedBroadcaster.sendBroadcast(intented);
                return;
            }
            // A cancel was requested while we were running.
            this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
        } else if ("com.evriren.bestapp.Audio51739.PlaylistManager.action.EXPAND"
                .equals(action)) {
            this.updateStatus(PlaylistStatus.EXPANDING);

            // We can only expand the loaded Playlist, fail fast if there isn't
            // one.
            Playlist loadedPlaylist = Audio51739_PlaylistManager.loadedPlaylist;
            String playlistId = "";
            Playlist expandedPlaylist = null;
            if (loadedPlaylist != null) {
                playlistId = loadedPlaylist.id;
            } else {
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // Resource IDs of the arrays to expand the Playlist with.
            int audioFiles = intent.getIntExtra(
                            "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", 0);
            int audioTitles = intent.getIntExtra(
                    "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", 0);
            int description = intent.getIntExtra(
                    "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypes = intent.getIntExtra(
                    "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // Optionally save the playlist after expanding it
            String filename = intent
                    .getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty check, so with the flag set savePlaylist receives
            // null and records ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(
                            "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

            // If a cancel has come in, report it and skip expanding.
            // Otherwise, expand the Playlist.
            if (this.cancelled) {
                // Reports the cancel with the playlist id and does not build anything.
                this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The new builder keeps the loaded playlist's id and name, so the expanded
                    // playlist replaces it under the same identity.
                    this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                loadedPlaylist.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(audioFiles);
                        String[] titles = res.getStringArray(audioTitles);
                        String[] addenda = res
                                .getStringArray(description);
                        String[] types = res
                                .getStringArray(trackTypes);
                        // Carry over the metadata and modes of the loaded playlist
                        this.expander.description = 
                                loadedPlaylist.description;
                        this.expander.author = loadedPlaylist.author;
                        this.expander.repeatMode = loadedPlaylist.repeatMode;
                        this.expander.shuffleMode = loadedPlaylist.shuffleMode;
                        // The four arrays are passed to addTracks in a fixed order: files, titles,
                        // descriptions, types.
                        expandedPlaylist = this.expander.addTracks(files,
                                titles,
                                addenda,
                                types).build();
                    }
                }
            }
            // A builder cancelled during addTracks or build is reported with the original playlist
            // id, and the result is discarded.
            if (this.expander != null && this.expander.isCancelled()) {
                // Expanding was cancelled.
                this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // Null when getResources returned null or build produced nothing; this is reported as
            // ERROR_EXPANDING.
            if (expandedPlaylist != null) {
                this.updateStatus(PlaylistStatus.EXPANDED);

                // Called with the local pre-expansion reference before the static field is
                // replaced below.
                AudioService.onPlaylistExpanded(loadedPlaylist);

                // Tell the world that there is a new playlist available
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.evriren.bestapp.Audio51739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending, so PLAYLIST_EXPANDED receivers read the expanded
                    // playlist.
                    Audio51739_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(
                            "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    this.playlistsChangedBroadcaster.sendBroadcast(broadcast);
                }

                if (save) {
                    // Runs after the broadcast, so the status moves EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING.
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);                
            }
        } else if ("com.evriren.bestapp.Audio51739.PlaylistManager.action.SAVE"
                .equals(action)) {
            this.updateStatus(PlaylistStatus.SAVING);

            // Saves whatever is currently static; a null playlist makes savePlaylist record
            // ERROR_SAVING.
            Playlist loadedPlaylist = Audio51739_PlaylistManager.loadedPlaylist;
            String filename = intent
                    .getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
            
            this.savePlaylist(loadedPlaylist, filename);
        } else if ("com.evriren.bestapp.Audio51739.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    // Cancels running loading or expanding work when a CANCEL action arrives.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (   intent != null
            && "com.evriren.bestapp.Audio51739.PlaylistManager.action.CANCEL".equals(
                intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so these flags
            // reach work already in progress in onHandleIntent.
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf with no start id asks the service to stop, and onDestroy then applies its
            // own cancellation checks.
            this.stopSelf();
        }
        // The intent is still queued, so CANCEL later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
