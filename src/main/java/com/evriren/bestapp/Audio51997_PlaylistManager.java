/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step writes a PlaylistStatus into a private
 * SharedPreferences file, so other components can poll progress through readStatus and the
 * isLoading, isSaving and isExpanding helpers. The static sharedPlaylist carries data between
 * requests: a load stores its result there, an expand reads it and replaces it with the expanded
 * playlist, and a save writes whatever it holds. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the running loader or builder while the worker thread is still
 * busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. {@link IntentService} uses a queue
 * of requests from clients and manages worker thread processing them one at a
 * time.
 */
public class Audio51997_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any single service instance for as long as the process lives. It is
     * set after a successful load or expand and read by expand and save.
     */
    private static Playlist sharedPlaylist; // static!
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the current load or save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and change its state while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status written by writeStatus. broadcastError reads this field, so each error path
     * writes a status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand. It is checked after a load returns and
     * before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Also used through getPrefix as the name of the SharedPreferences file that holds the status.
     */
    public static final String PREFIX                = "com.evriren.bestapp.Audio51997.PlaylistManager.";

    /**
     * Key under which the status enum name is stored in that preferences file.
     */
    private static final String STATUS               = "STATUS";

    // Actions.
    public static final String ACTION_LOAD           = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE           = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND         = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL         = PREFIX + "action.CANCEL";

    // Extras (these use a prefix without "Audio51997.").
    public static final String EXTRA_FILENAME        = "com.evriren.bestapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
                                                     = "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID     = "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS          = "com.evriren.bestapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID    = "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID   = "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
                                                     = "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
                                                     = "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
                                                     = "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts.
    public static final String BROADCAST_PLAYLIST_LOADED
                                                     = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
                                                     = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
                                                     = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
                                                     = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
                                                     = PREFIX + "broadcast.ERROR";

    public Audio51997_PlaylistManager()
    {
        // The name given to the worker thread.
        super("Audio51997_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here so it exists before any onHandleIntent call, and every broadcast below
        // stays inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any load still in progress, unless a save is running.
        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null)
            && ((this.storage.isPending()) || (this.storage.isRunning())))
        {
            // The loader is cancelled by setting its state field directly, while the builder below
            // is cancelled through its cancel method.
            this.storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((this.expander != null)
            && ((this.expander.isPending())
                || (this.expander.isRunning())))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the write and reports
        // ERROR_SAVING, with the filename added to the error broadcast only when it is not null.
        if ((playlist != null) && (filename != null) && (! "".equals(filename)))
        {
            this.writeStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a cancel or onDestroy can reach the loader while the
            // save is running.
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null)
            {
                return;
            }

            try
            {
                // SAVED is written only after save returns normally. Any IOException instead gives
                // ERROR_SAVING and an error broadcast.
                this.storage.save(this, filename);
                this.writeStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
        else
        {
            this.writeStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Returns null on every failure and leaves the reason in the status. Only the FRESH path
     * returns a playlist and passes it to AudioService. When the loader ends cancelled or failed,
     * no status is written here, so the status stays LOADING and the caller checks for
     * cancellation afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistLoader();

        if (this.storage != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if ((this.storage.isCancelled()) || (this.storage.isFailed()))
                {
                    return playlist;
                }

                // Worked example: with maxAge 86400000 and a saved timestamp 90000000 ms before
                // now, the age exceeds maxAge and the result is STALE. A timestamp later than now
                // gives a negative age, which is also STALE. A maxAge of 0 or less turns the check
                // off.
                long playlistAge = now - this.storage.timestamp;
                if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge)))
                {
                    this.writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                else
                {
                    playlist = this.storage.getPlaylist(this);
                    this.writeStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist); // Save reference to loaded playlist in AudioService.
                    return playlist;
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                this.writeStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }

        return playlist;
    }

    /**
     * Updates the field and then commits synchronously, so a readStatus call made right after this
     * returns sees the new value.
     */
    private void writeStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(getPrefix(),
                                                            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not the name of an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix(),
                                                               Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS)))
        {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Adds only the extras that are not null, plus the current status name, so receivers can tell
     * which failure happened.
     */
    private void broadcastError(String filename, String id)
    {
        // The status member is set prior to broadcastError.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intentCaller)
    {
        // Used when the load intent has no max-age extra. The int is widened to long by
        // getLongExtra.
        int playlistMaxAgeDefaultInMillisecs = /*24 hours*/86400000;

        if (intentCaller != null)
        {
            final String action = intentCaller.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Written before the filename check, so isLoading is true for the whole duration
                // of the load.
                this.writeStatus(PlaylistStatus.LOADING);
                final String filename = intentCaller.getStringExtra(EXTRA_FILENAME);
                final long playlistMaxAge =
                    intentCaller.getLongExtra(EXTRA_MAX_AGE_MILLISECS, playlistMaxAgeDefaultInMillisecs);

                if ((filename == null) || ("".equals(filename)))
                {
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, playlistMaxAge);

                // Any of the three cancel signals wins over the load result, so even a playlist
                // that loaded reports CANCELLED_LOADING and is not stored or broadcast.
                if ((this.cancelled)
                    || ((this.storage != null) && (this.storage.isCancelled()))
                    || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    {
                        if (playlist != null)
                        {
                            // The playlist goes into the static slot before the broadcast is sent,
                            // so a receiver can read it through getSharedPlaylist.
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save in static shared.
                            Audio51997_PlaylistManager.setSharedPlaylist(playlist);

                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                    }
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here was set by loadPlaylist, for example STALE, NOT_FOUND or
                    // ERROR_LOADING, or it is still LOADING if the loader failed.
                    intent.putExtra(EXTRA_STATUS, this.status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.writeStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load, and without one it
                // reports ERROR_EXPANDING.
                Playlist playlist = Audio51997_PlaylistManager.getSharedPlaylist();
                if (playlist == null)
                {
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String id = playlist.id;

                // The string arrays are passed as resource ids.
                final int filesId = intentCaller.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // A missing extra defaults to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                final int titlesId = intentCaller.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsId = intentCaller.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intentCaller.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String loadedfilename = intentCaller.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only when the flag is true and the filename is not empty. A
                // null filename passes this test, so savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean thisSaveAfterExpand = (! "".equals(loadedfilename))
                                                && intentCaller.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final String filename = (thisSaveAfterExpand)
                                        ? loadedfilename : null;

                Playlist expanded = null;

                if (this.cancelled)
                {
                    // Using expanded==null for both cancel and error case.
                    this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // The builder keeps the source playlist's id and name, copies its metadata
                        // fields, and then builds tracks from the four parallel string arrays.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.expander != null)
                        {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descs = resources.getStringArray(descsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.image = playlist.image;

                            expanded = this.expander.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled during addTracks or build reports CANCELLED_EXPANDING, even
                // if a result was produced.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, id);
                }
                else if (expanded != null)
                {
                    this.writeStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while the static slot below
                    // receives the expanded one.
                    AudioService.onPlaylistExpanded(playlist); // Hand the playlist that was expanded to AudioService.

                    if (expanded != null)
                    {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio51997_PlaylistManager.setSharedPlaylist(expanded);

                        intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(intent);
                    }

                    if (thisSaveAfterExpand)
                    {
                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING before the next request is
                        // handled.
                        this.savePlaylist(expanded, filename);
                    }
                }
                else // expanded == null
                {
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist writes SAVING again when its arguments pass its checks.
                this.writeStatus(PlaylistStatus.SAVING);
                final String thisfilename = intentCaller.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static slot holds at this point. If it is null, the request
                // ends with ERROR_SAVING.
                this.savePlaylist(sharedPlaylist, thisfilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker thread,
     * so a cancel can reach a load or expand that is still running. The cancel intent is still
     * passed to super and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Propagate cancel to running operation. Ignored if not doing anything.
                this.cancelled = true;

                // Don't know what's running, so just stop everything.
                if (this.storage != null)
                {
                    this.storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // Stops the service, which then calls onDestroy and its cancel checks.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    /**
     * Builds an explicit intent for this service. Its max age of 0 turns off the staleness check
     * in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio51997_PlaylistManager.ACTION_LOAD,
                                   null,
                                   context,
                                   Audio51997_PlaylistManager.class);
        intent.putExtra(Audio51997_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio51997_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, /*no age limit*/0L);

        return intent;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    /**
     * The same string serves as both the action prefix and the name of the status preferences
     * file.
     */
    public static String getPrefix()    { return PREFIX; }
}
