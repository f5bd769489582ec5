/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on earlier, in onStartCommand on the main thread. Progress is
 * recorded as a PlaylistStatus, kept both in a field and in SharedPreferences so other components
 * can poll it through the static isLoading, isExpanding and isSaving helpers. A successful load or
 * expand replaces the process-wide static current playlist, which later expand and save requests
 * take as their input, so those need a prior load or setCurrentPlaylist call. Outcomes are
 * announced through LocalBroadcastManager, with the filename, playlist id or status as extras.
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

public class Audio51752_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the job in progress so a cancel request or onDestroy on the main thread can mark it
     * cancelled while the worker is still inside it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL and never reset here, so once set it stays set for the life of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist or setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Broadcasts go only to receivers in this process; the field is null until onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String PACKAGE_NAME = "com.evriren.bestapp";

    private static final String PREFIX = PACKAGE_NAME + ".Audio51752.PlaylistManager";

    /**
     * Extras use a shorter prefix than actions, so senders and receivers must use these exact
     * constants rather than building names from PREFIX.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio51752.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    
    /**
     * Status preferences file is named after PREFIX and holds a single string under STATUS_KEY.
     */
    private final static String STATUS_FILES_NAME = PREFIX;
    private final static String STATUS_KEY = "STATUS";

    public Audio51752_PlaylistManager() {
        super("Audio51752_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist built from this intent
     * is accepted however old its saved timestamp is.
     */
    static Intent buildLoadIntent(final Context context,
            final String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Audio51752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when loading finished uncancelled, did not fail, and passed
     * the age check; otherwise returns null with the reason left in the saved status. A load that
     * merely reports failure or cancellation without throwing leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the stored timestamp to the moment loading began.
                    final long age = startTime - loader.timestamp;
                    // Example: with the one-day limit of 86400000 and a timestamp 90000000 ms
                    // before the start, age exceeds the limit and the result is STALE; a timestamp
                    // later than the start gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // On success the playlist is handed to AudioService here, before
                        // onHandleIntent checks for cancellation or broadcasts.
                        playlist = loader.getPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value must be an enum constant
     * name, which saveStatus always writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(STATUS_FILES_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Appends a dot so callers can build names under this service's prefix.
     */
    public static String getPrefix() {
        return PREFIX + '.';
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            saveStatus(PlaylistStatus.SAVING);
            // Replaces any previous loader, so onDestroy and cancel requests now act on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);

                // Success broadcast carries only the filename, not a playlist id.
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first so broadcastError and onDestroy see the new value, then writes it
     * with commit, which returns only after the write, so readStatus calls made afterwards see it.
     */
    private void saveStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(STATUS_FILES_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers save the error status before calling this.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast path goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is not cancelled, so a save already running is left to finish;
        // load work is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn; cancel intents also arrive here
     * after onStartCommand but match no branch.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved before the filename is checked, so pollers see LOADING even for a request
                // that fails at once.
                saveStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // Without the max-age extra the one-day default applies, while buildLoadIntent
                // sends 0 to turn the check off.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading finishes, so a cancel wins even if loadPlaylist
                    // already saved FRESH and notified AudioService; no loaded broadcast is sent
                    // in that case.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra here carries the reason from loadPlaylist, such as
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
                        // without throwing.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the current playlist, not on a file; with none set it ends as
                // ERROR_EXPANDING with no id.
                saveStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String id = playlist.id;
                    // Each of the four resource ids must name a string-array resource, which is
                    // read below with getStringArray.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent
                                            .getBooleanExtra(
                                                    EXTRA_SAVE_AFTER_EXPANDING,
                                                    false);
                    // A cancel that arrived before the build started stops here, before any
                    // resources are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistBuilder(playlist.id,
                                            playlist.name);
                            if (expander != null) {
                                // The arrays are read in full before the builder starts, and the
                                // builder gets the playlist's id and name.
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Carries over the metadata the builder constructor does not take,
                                // so the expanded playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled mid-build counts as cancelled even if build returned a
                    // playlist, and nothing is replaced or saved.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService is told with the playlist as it was before expanding,
                            // while the broadcast and current playlist use the expanded one.
                            saveStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(broadcast);
                            }
                            // Saving runs after the expanded broadcast, so receivers hear EXPANDED
                            // before any SAVED or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when the request reaches the worker, not when
                // it was sent.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect at once
     * instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Marking the loader and calling cancel on the builder reach work already running
                // on the worker thread.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any pending or running builder
                // as well.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on so the IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
