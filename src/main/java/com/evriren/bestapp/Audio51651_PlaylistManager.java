/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome by
 * local broadcast. Every status change goes through setStatus, which updates a volatile field used
 * for broadcast extras and persists the name to shared preferences, where the static helpers read
 * it. A playlist that loads or expands successfully is stored in a static field, and SAVE writes
 * that field out. Cancel intents are caught in onStartCommand on the main thread: it sets a flag
 * and cancels the active loader or builder, and the worker checks for this after its work.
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

public class Audio51651_PlaylistManager extends IntentService {
	private static final String TAG = "Audio51651_PlaylistManager";
	
	/**
	 * Used for saving as well as loading. Volatile because the worker thread assigns it while
	 * onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Last status set by this instance; broadcast extras read this copy, while the static helpers
	 * read the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and not cleared anywhere here; LOAD and EXPAND both test it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives service instances and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	private static final String SHARED_PREF_NAME = "com.evriren.bestapp.Audio51651.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";// DONT TRANSLATE!
	
	private static final String ACTION_LOAD = "com.evriren.bestapp.Audio51651.PlaylistManager.action.LOAD"; // DONT TRANSLATE!
	private static final String ACTION_EXPAND = "com.evriren.bestapp.Audio51651.PlaylistManager.action.EXPAND";  // DONT TRANSLATE!
	private static final String ACTION_SAVE = "com.evriren.bestapp.Audio51651.PlaylistManager.action.SAVE";  // DONT TRANSLATE!
	private static final String ACTION_CANCEL = "com.evriren.bestapp.Audio51651.PlaylistManager.action.CANCEL";  // DONT TRANSLATE!
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	static final String ACTION_SAVED = "com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_SAVED";  // DONT TRANSLATE!
	static final String ACTION_LOADED = "com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_LOADED";  // DONT TRANSLATE!
	static final String ACTION_NOT_LOADED = "com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";  // DONT TRANSLATE!
	static final String ACTION_EXPANDED = "com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // DONT TRANSLATE!
	static final String ACTION_ERROR = "com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.ERROR";  // DONT TRANSLATE!
	
	static final String EXTRA_FILENAME = "com.evriren.bestapp.PlaylistManager.extra.FILENAME"; // DONT TRANSLATE!
	static final String EXTRA_STATUS = "com.evriren.bestapp.PlaylistManager.extra.STATUS"; // DONT TRANSLATE!
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // DONT TRANSLATE!
	private static final String EXTRA_FILES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID"; // DONT TRANSLATE!
	private static final String EXTRA_TITLES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID"; // DONT TRANSLATE!
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // DONT TRANSLATE!
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // DONT TRANSLATE!
	static final String EXTRA_PLAYLIST_ID = "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID"; // DONT TRANSLATE!
	static final String EXTRA_MAX_AGE_MILLISECS = "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS"; // DONT TRANSLATE!
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress is not flagged
		// as cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	public Audio51651_PlaylistManager() {
		super(TAG);
	}

	// ----- static accessor methods ---------------------------------------------------------------
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio51651_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so these intents accept a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0l);
		
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException for a
	 * stored string that is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.evriren.bestapp.Audio51651.PlaylistManager.";
	}

	// ---------------------------------------------------------------------------------------------
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that is
		// already running. The cancel intent is still queued afterwards and does nothing in
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = "";
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24l * 60l * 60l * 1000l); // millisecs in 24 hours
				
				// With a null filename, the error broadcast carries no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading finishes.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist != null) {
						if (playlist != null) {
							// inform clients that playlist is loaded
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// inform clients that the playlist could not be loaded (stale, missing or unreadable)
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
						// still LOADING when the loader reported failure without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist originalPlaylist = getCurrentPlaylist();
				
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String originalPlaylistId = originalPlaylist.id; 
				
				// Each extra must name a string-array resource; the arrays are passed to addTracks
				// in this order.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				// Checked before any resources are read, so a cancelled expand does no work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else {
					final Resources resources = getResources();

					if (resources != null) {
						// Kept in the field so a cancel intent can reach it; it takes the original
						// playlist's id and name.
						playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id,
								originalPlaylist.name);
						
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descrResId);
							final String[] types = resources.getStringArray(typesResId);
							final Playlist.PlaylistBuilder expander = playlistExpander;
							// The expanded playlist takes the original's metadata.
							expander.description = originalPlaylist.description;
							expander.author = originalPlaylist.author;
							expander.category = originalPlaylist.category;
							expander.image = originalPlaylist.image;
							playlist = expander.addTracks(files, titles, descriptions, types)
									.build();
						}
					}
				}
				
				// The builder's cancellation is checked after build, and a cancelled build's
				// result is dropped.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);

					if (playlist != null) {
						// inform clients that playlist is expanded
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						// Runs synchronously on the same worker thread after the broadcast, so the
						// status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which operation failed from this status name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Success means save returned without an IOException. Bad arguments and I/O failures both end
	 * in ERROR_SAVING and an error broadcast. The loader field is replaced by a new loader
	 * wrapping the playlist, so a cancel intent targets this save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					// inform clients that playlist has saved

					success = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader reports cancellation
	 * or failure, with the status set to match.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Captured before loading, so age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;
					
					// check age
					if (maxAgeMillisecs > 0l && (age < 0 || age > maxAgeMillisecs)) {
						// not fresh
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// ACTION_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME,  Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
}
