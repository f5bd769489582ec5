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
 * IntentService hands each intent to onHandleIntent on one worker thread, one at a time. The
 * status is mirrored in shared preferences so other components can read it through getStatus().
 */
public class Audio51765_PlaylistManager extends IntentService
{
	/**
	 * We use this key to read and write sticky data representing our current status, which we expose via getStatus().
	 */
	private static final String KEY_STATUS = "STATUS";
	
	private static final String PREFIX = "com.evriren.bestapp.Audio51765.PlaylistManager.";
	private static final String PREFS_FILE_NAME = "com.evriren.bestapp.Audio51765.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.evriren.bestapp.Audio51765.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evriren.bestapp.Audio51765.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evriren.bestapp.Audio51765.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evriren.bestapp.Audio51765.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.evriren.bestapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evriren.bestapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Variables to handle playlist loading on background threads.
	private volatile boolean cancelled;	
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * and cancel the loader or expander while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	// This is our current status, which is also written to shared preferences so other components can read it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Keep track of the one and only current playlist in memory.
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio51765_PlaylistManager()
	{
		// This name is given to the worker thread.
		super("Audio51765_PlaylistManager");
	}
	
	/**
	 * Return an Intent that we will use to try to load a playlist from internal storage.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio51765_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist(), so loads started from this
		// intent accept a saved playlist of any age. The one-day default in onHandleIntent applies
		// only when the extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	// Try to load a playlist from internal local storage.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		PlaylistStatus usualStatus;
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null)
		{
			try
			{
				final long startTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageOfPlaylist = startTimeMillis - loader.timestamp;
					// A negative age means the saved timestamp is later than the start time. It
					// counts as stale, but only when maxAgeMillis > 0. Example: with a max of
					// 86400000 and a file saved 90000000 ms earlier, the result is STALE and null.
					if (maxAgeMillis > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis)) {
						// Don't return a playlist from local storage that's older than the given number of ms.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				// If the loader was cancelled or failed, this returns null and leaves the status
				// unchanged, so it stays LOADING from the caller.
				return result;
			}
			catch (FileNotFoundException e)
			{
				usualStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				usualStatus = PlaylistStatus.ERROR_LOADING;
			}
			// This is reached only through a caught exception. A missing file is logged without a
			// stack trace and reported as NOT_FOUND.
			setStatus(usualStatus);
		}
		return result;
	}
	
	/**
	 * Return the status that provides information about current loading or saving operation.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				// valueOf() throws IllegalArgumentException if the stored string is not the name
				// of a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Return the prefix used by this service's actions and broadcasts.
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Set the current playlist, which we keep as static data.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, or a null or empty file name, falls through to ERROR_SAVING plus an
		// error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel that arrives during the save targets
			// this loader. onDestroy() leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent refreshIntent = new Intent();
				refreshIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
				refreshIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(refreshIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Set our current status, which not only updates our member data but also writes it to shared preferences.
	 * @param newStatus				The new status to take.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows. Receivers that call getStatus() see the new value.
				editor.commit();
			}
		}
	}
	

	/**
	 * Convenience method to broadcast an error.  There are different error types.
	 * 
	 * @param fileName		Specify a filename for ERROR_LOADING, ERROR_SAVING, for example.
	 * @param playlistId	Specify a playlist ID for ERROR_EXPANDING, for example.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reads the status field, so callers must call setStatus() before
		// broadcastError().
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Get the one and only current playlist in memory, which may be null.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Convenience method we can use to determine whether a playlist is being expanded
	 * from a files list, titles list and descriptions list.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method we can use to determine whether a playlist is being loaded
	 * from local storage, including while the contents are being expanded
	 * from a files list, titles list and descriptions list.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method we can use to determine whether a playlist is being saved
	 * to local storage, including while the contents are being expanded.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This is what we use to send local broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader doing a save is not cancelled here, so the service going down does not abandon
		// a save partway through.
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
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Resources resources = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// The cancelled flag is not cleared in this class, so once set it stays set
					// for the life of this service instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null)
						{
							Intent refreshIntent = new Intent();
							refreshIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist() get the new one.
							currentPlaylist = playlist;
							refreshIntent.putExtra(EXTRA_FILENAME, fileName);
							refreshIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(refreshIntent);
						}
						return;
					} else {
						Intent refreshIntent = new Intent();
						refreshIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader was cancelled or failed.
						refreshIntent.putExtra(EXTRA_STATUS, status.name());
						refreshIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(refreshIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand the current playlist from the given resource arrays.
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field. That is why the assignment below uses the
				// class-qualified name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// A missing extra defaults to 0, which is never a valid resource id.
					// getStringArray() then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, and savePlaylist() then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							// The playlist keeps its id, name, description, author, category and image.
							// Only the tracks come from the resource arrays.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] types = resources.getStringArray(typesResId);
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// This check runs after build(), so a cancel that arrives during addTracks()
					// reports CANCELLED_EXPANDING rather than EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null) {
							Intent refreshIntent = new Intent();
							refreshIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Order: the static is replaced, then the broadcast goes out, then the
							// optional save writes the expanded playlist.
							Audio51765_PlaylistManager.currentPlaylist = expandedPlaylist;
							refreshIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(refreshIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName);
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
			}
			else if (ACTION_SAVE.equals(action))
			{
				// This saves whatever playlist is in memory. If there is none, savePlaylist()
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing here; cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * This is how we cancel the currently running loading or expanding work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() runs on the main thread before the intent is queued, so the
				// cancel reaches work already running on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy(), which checks the expander again.
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
