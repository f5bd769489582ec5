/*
 * Runs playlist loads, expansions and saves one request at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. A load
 * reads a file with Playlist.PlaylistLoader, rejects it if older than a caller-given age, and
 * publishes it as the static shared playlist. An expand rebuilds that shared playlist with tracks
 * from string-array resources and can chain a save, and a save writes the shared playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so static helpers can query progress. Cancel requests skip the queue in onStartCommand and flag
 * the running loader, builder and service.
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

public class Audio51695_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, so it is non-null by the time any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * only ever goes from false to true within one service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError sends its name and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader is shared by load and save jobs, so onDestroy has to tell them apart through
     * status; both fields are volatile because onStartCommand and onDestroy cancel them from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Static instance of current playlist, which persists across instances of this Service
    static private Playlist sharedPlaylist;

    // Package prefix to ensure uniqueness of broadcast Actions, extras, etc.
    static public String getPackagePrefix() {
        return "com.evriren.bestapp.Audio51695.PlaylistManager.";
    }

    public static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";

    public static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";

    public static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";

    public static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    public static final String EXTRA_MAX_AGE_MS =
            "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS";  // long, playlists older than this are stale

    public static final String EXTRA_PLAYLIST_ID =
            "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID";        // string, playlist identifier

    public static final String EXTRA_STATUS =
            "com.evriren.bestapp.PlaylistManager.extra.STATUS";             // string, current status

    public static final String EXTRA_FILES_RES_ID =
            "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID";       // int, resource Id of string array of filenames

    public static final String EXTRA_TITLES_RES_ID =
            "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID";      // int, resource Id of string array of titles

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";// int, resource Id of string array of descriptions

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int, resource Id of string array of track types

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean, if true then save Playlist after expanding

    public static final String EXTRA_FILENAME =
            "com.evriren.bestapp.PlaylistManager.extra.FILENAME";           // string, filename for saved Playlist

    public static final String SHARED_PREFS_NAME =
            "com.evriren.bestapp.Audio51695.PlaylistManager";            // name of the preference store holding the status

    public static final String PREF_PLAYLIST_STATUS =            // preference key of the stored status

            "STATUS";

    public Audio51695_PlaylistManager() {
        super("Audio51695_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio51695_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return loadIntent;
    }

    /**
     * These helpers read only the persisted status, so they work from any component without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist newPlaylist) {
        sharedPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_PLAYLIST_STATUS))
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure path reports through this one action and tells cases apart by the EXTRA_STATUS
     * value, so setStatus must be called before it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error;
     * only the last three also set a status, so after a cancel or failure the status is still
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the time the file read takes is not counted in
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return null;

                long ageMS = now - playlistLoader.timestamp;
                // Example: with maxAgeMS 1000 and a timestamp 5000 ms before now, ageMS is 5000,
                // so the playlist is STALE; a timestamp later than now gives a negative age and is
                // also STALE.
                if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the load here, before onHandleIntent stores the
                // playlist as shared and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fe) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // general one to record NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no
        // file access.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces playlistLoader, so while a save runs, a cancel from onStartCommand marks
        // this saving loader as cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only inside this process, so receivers must register with
        // the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel load or expansion if still in progress. Normally we expect the load or expansion
        // in progress to complete normally, but we provide a fallback termination here.

        if (status != PlaylistStatus.SAVING) {
            // Loader cancellation is skipped while saving so that a write already under way can
            // finish.
            if (playlistLoader != null) {
                if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status, since no file write depends on it.
        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String intentAction = intent.getAction();

            if (ACTION_LOAD.equals(intentAction)) {
                // Load the Playlist from the specified file.

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000);

                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMS);

                // A cancel flagged on the service, the loader or the builder, even one left from
                // an earlier job in this instance, turns the outcome into CANCELLED_LOADING.
                if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // A null result here means stale, not found, I/O error or loader failure, and
                    // EXTRA_STATUS tells receivers which status was recorded.
                    if (playlist == null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getSharedPlaylist gets the new one.
                            setSharedPlaylist(playlist);
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(intentAction)) {
                // Expand the shared playlist in memory using the track resources given in the Intent.

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist that an earlier load or expand already
                // published as shared.
                Playlist currentPlaylist = getSharedPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;

                Context context = this;
                Resources resources = context.getResources();
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                String filename = null;
                boolean save = false;

                // Each id must name an existing string-array resource; the default 0 names none,
                // and getStringArray then throws Resources.NotFoundException.
                int FID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int TID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int DID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int TTID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the save flag set still gives
                // save true, and savePlaylist then records ERROR_SAVING.
                save = (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                Playlist playlist = null;

                // Checked before any resources are read, so a cancel that arrived earlier stops
                // the job with no work done.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    if (currentPlaylist != null) {
                        if (resources != null) {
                            // The builder keeps the current playlist's id and name, so the
                            // expanded playlist keeps the same identity and only its track list is
                            // rebuilt.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(FID);
                                titles = resources.getStringArray(TID);
                                descriptions = resources.getStringArray(DID);
                                trackTypes = resources.getStringArray(TTID);
                                // Metadata is copied by hand; fields not listed here are not
                                // carried over to the expanded playlist.
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.image = currentPlaylist.image;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.description = currentPlaylist.description;

                                // The four arrays are passed in the same order, so their entries
                                // are taken to line up index by index.
                                playlist = playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy during build takes priority over any
                // result that build returned.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the pre-expansion playlist object, before the
                        // shared reference is swapped to the expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(playlist);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        // Saving runs on this same worker thread after the expanded broadcast, so
                        // receivers hear of the expansion before the save outcome.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(intentAction)) {
                // Save the Playlist currently in global static memory.

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is shared at the moment this job runs, not when the
                // intent was sent.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getSharedPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(intentAction)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();

            // onStartCommand runs on the main thread before the intent joins the queue, so this
            // can reach a job that is running on the worker thread.
            if (ACTION_CANCEL.equals(intentAction)) {
                // Cancel an ongoing load or expansion.

                cancelled = true;
                // Setting the state field directly is the only way this code cancels a loader, and
                // loadPlaylist then returns null.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service triggers onDestroy, which repeats the cancellation of the
                // loader and builder as a fallback.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
