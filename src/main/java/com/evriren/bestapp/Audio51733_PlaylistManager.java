/*
 * An IntentService that loads a playlist file, expands the loaded playlist with tracks from
 * string-array resources, and saves it, all on its worker thread, reporting each outcome through
 * local broadcasts. Every step writes a PlaylistStatus to shared preferences, so the static
 * getStatus helpers can poll progress from other components even after the service instance is
 * gone. The current playlist lives in a static field: load and expand replace it, while expand and
 * save read it. Cancel intents are caught in onStartCommand on the main thread and flag the
 * volatile fields that the worker thread checks.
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

public class Audio51733_PlaylistManager extends IntentService
{
	// -------------------------------------------------------------------------

	private static final String PREFIX = "com.evriren.bestapp.Audio51733.PlaylistManager.";

	/**
	 * Each action string selects one branch in onHandleIntent; only the load action has a factory
	 * method here.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * These actions are sent through LocalBroadcastManager with the default category; ERROR and
	 * PLAYLIST_NOT_LOADED also carry the current status name under EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.evriren.bestapp.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.evriren.bestapp.Audio51733.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used as the maximum age only
	 * when a load intent has no max-age extra.
	 */
	private static final long FRESH_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// -------------------------------------------------------------------------
	// Fields

	private volatile boolean cancelled;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Holds the last value given to setStatus; onDestroy and the broadcast methods read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist survives between intents, because an IntentService instance stops
	 * once its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	// -------------------------------------------------------------------------

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * The max age of 0 makes loadPlaylistFile skip the age check, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio51733_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * The stored name is turned back into an enum with valueOf, which throws for a name that is
	 * not a PlaylistStatus constant; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(SHARED_PREFS_KEY_STATUS)))
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio51733_PlaylistManager()
	{
		super(Audio51733_PlaylistManager.class.getSimpleName());
	}

	// -------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During SAVING the loader wraps the playlist being written, so it is left to finish; a
		// running or pending load is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null)
				if ((playlistLoader.isRunning()) || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

		if (playlistBuilder != null)
			if ((playlistBuilder.isRunning()) || playlistBuilder.isPending())
				playlistBuilder.cancel();

		super.onDestroy();
	}

	// -------------------------------------------------------------------------

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, so handling cancel here
		// reaches work already running on the worker thread, which would otherwise see the cancel
		// intent only after finishing. The intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();

				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the filename is checked, so pollers see activity at
				// once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESH_PLAYLIST_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns and wins over any playlist it
					// produced.
					if (cancelled
							|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
							|| (playlistBuilder != null) && (playlistBuilder.isCancelled()))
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
						// Here loadPlaylistFile has already set STALE, NOT_FOUND or ERROR_LOADING;
						// if the loader reported failure without throwing, the status is still
						// LOADING, and that name goes out with the broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;

					// A missing resource ID reads as 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								// The description, author, category and image of the loaded playlist carry
								// over to the expanded one.
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.category = playlist.category;
								builder.image = playlist.image;
								// The four arrays are handed to addTracks together and treated as
								// parallel per-track values.
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel from the main thread can land while tracks are added or built, so
					// the builder is checked again after build returns.
					if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before receivers get the broadcast; the save
						// runs last, so its SAVED or ERROR_SAVING status replaces EXPANDED.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Whatever loadedPlaylist holds is written; a null playlist ends as ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// -------------------------------------------------------------------------

	private Playlist loadPlaylistFile(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		PlaylistStatus status = null;

		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not add to the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// Example: with the one-day default, a timestamp 90,000,000 ms before now
					// gives an age above 86,400,000, so the file is STALE; a timestamp in the
					// future gives a negative age and is stale too.
					final long age = now - playlistLoader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}

			// Only the catch blocks set the local status; the FRESH and STALE outcomes have
			// already called setStatus.
			if (status != null)
				setStatus(status);
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean ok = false;

		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saving reuses the playlistLoader field, which is why onDestroy spares it while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this, filename);
				ok = true;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}

			if (ok)
			{
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
		}

		// Also reached when the playlist is null or the filename is null or empty.
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows it.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	// -------------------------------------------------------------------------
	// Broadcast notifications

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the status before broadcasting an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so receivers calling getLoadedPlaylist see
			// the new one.
			loadedPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
			// version.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
}
