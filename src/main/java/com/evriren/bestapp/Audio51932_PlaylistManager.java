/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome both as a local broadcast and as a status stored in shared
 * preferences. A load stores its result in the static currentPlaylist. An expand rebuilds that
 * playlist from string-array resources and replaces it. A save writes it to a file. Cancel intents
 * are acted on in onStartCommand, on the main thread, by setting volatile fields that the worker
 * checks between steps.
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

public class Audio51932_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on these actions; ACTION_CANCEL takes effect in onStartCommand
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD				= "com.evriren.bestapp.Audio51932.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND			= "com.evriren.bestapp.Audio51932.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE				= "com.evriren.bestapp.Audio51932.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL			= "com.evriren.bestapp.Audio51932.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, each with CATEGORY_DEFAULT and, for errors and
	 * not-loaded results, the current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_SAVED			= "com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED				= "com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR				= "com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a different prefix from the action strings, so getPrefix does not cover
	 * them.
	 */
	private static final String EXTRA_FILENAME	= "com.evriren.bestapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE	= "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID	= "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS		= "com.evriren.bestapp.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID		= "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID		= "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus writes under the same literal string, so both must stay equal for getStatus to
	 * read what was written.
	 */
	private static final String PREFS_NAME = "com.evriren.bestapp.Audio51932.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * them while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistBuilder	builder;

	/**
	 * Set only by a cancel intent and checked by the load and expand branches.
	 */
	private volatile boolean cancelRequested;

	/**
	 * In-memory copy of the persisted status; broadcastError reads it, so it must be set before an
	 * error is broadcast.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Assigned in onCreate, so every broadcast depends on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent loadIntent(Context context, String xmlUri)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio51932_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, xmlUri);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException for
	 * a stored string that is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio51932_PlaylistManager() {
		super("Audio51932_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader created by savePlaylist is left alone while SAVING, so an in-progress save is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent is null when the system restarts the service.
		final String action = intent != null ? intent.getAction() : null;

        if (intent != null && ACTION_CANCEL.equals(action))
        {
        	// Set first, so the worker sees the cancel even if no loader or builder exists yet.
        	cancelRequested = true;
        	if (loader != null)
        	{
        		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        	}
        	if (builder != null)
        	{
        		builder.cancel();
        	}
        	this.stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written by the load and expand branches and read by expand and save.
	 */
	static Playlist getCurrentPlaylist()
	{
    	return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
    	currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				Playlist playlist = null;

				// A null or empty name fails at once, before any loader is created.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked before the result, so a playlist parsed before a cancel is neither
				// broadcast nor made current.
				if (cancelRequested 
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader was cancelled or failed.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				// Expanding works only on an already loaded playlist; without one the request ends
				// as ERROR_EXPANDING with no id.
				playlist = currentPlaylist;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// receives null and reports ERROR_SAVING.
					saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

							if (builder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The builder starts from the playlist's metadata; addTracks
								// then receives the arrays read from resources.
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.category = playlist.category;
								builder.image = playlist.image;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder's cancel flag is checked before the result, so a cancel wins
					// even when build returned a playlist.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The playlist passed here is the one from before expansion, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever load or expand last stored; a null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist thePlaylist = Audio51932_PlaylistManager.currentPlaylist;
				savePlaylist(thePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it is FRESH. In every other case it returns null and leaves
	 * the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{

			try
			{
				// The time is taken before load, so age is measured from the start of the request.
				// Example: now 100000 and timestamp 40000 give age 60000, which is within
				// 86400000, so the result is FRESH.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// If the loader was cancelled or failed, no playlist is returned and the status
				// stays LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A non-positive max age accepts any stored playlist
					if (maxAgeMsecs <= 0 || (age >= 0 && age <= maxAgeMsecs))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
					// The early return skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached when the playlist or filename is null or empty, or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = 
	        getSharedPreferences("com.evriren.bestapp.Audio51932.PlaylistManager", MODE_PRIVATE);

	    if (prefs != null)
	    {
		    SharedPreferences.Editor loadingStatusPrefs = prefs.edit();
		    if (loadingStatusPrefs != null) {
		        loadingStatusPrefs.putString(PREF_STATUS, newStatus.name());
		        // commit writes synchronously, so a getStatus call from another component sees the
		        // new value as soon as this returns.
		        loadingStatusPrefs.commit();
		    }
	    }
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read from the field, so every caller runs setStatus beforehand.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so it outlives each service instance and is shared with any caller of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	public static String getPrefix()
	{
		// Matches the prefix of the action and broadcast strings only.
		return "com.evriren.bestapp.Audio51932.PlaylistManager.";
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers can fetch it as soon as
			// they get the broadcast.
			setCurrentPlaylist(playlist);

			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
}
