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
 * Handles playlist management requests received through Intents.
 * Other classes can use the static convenience methods of this class to
 * request actions.
 */
public class Audio51993_PlaylistManager extends IntentService {
	
	/**
	 * The current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Parser/serializer instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expansion builder.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set to TRUE when the current operation must be cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The shared playlist used by other services.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio51993_PlaylistManager() {
		// name used only for debugging
		super("Audio51993_PlaylistManager");
	}
		
	/**
	 * Builds an Intent to load a playlist in this service.
	 * @param context	the context constructing the Intent
	 * @param filename	name of the file to load
	 * @return			an Intent with the requested action and info
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// The Intent names this class as its component, so it is delivered only to this service. A
		// max age of 0 turns off the age check, overriding the one-day default in onHandleIntent.
		Intent intent = new Intent("com.evriren.bestapp.Audio51993.PlaylistManager.action.LOAD",
				null, context, Audio51993_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename		path and name of the file to load
	 * @param age			maximum accepted age in milliseconds, 0 for any
	 * @return				the Playlist instance, or NULL on error
	 */
	private Playlist loadPlaylist(String filename, long age) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
			
		try {
			// The clock is read before loading, so the time spent parsing is not counted against
			// the maximum age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel or parse error returns without setting a status, so the status stays
			// LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				// operation was cancelled or parsing error occurred
				return playlist;
			}
			
			// Example: now=10000, generatedTimestamp=4000, age=5000 gives age2=6000 > 5000, so
			// STALE. A negative age2 (timestamp after now) is also STALE. An age of 0 or less
			// skips the check.
			long age2 = now - loader.timestamp;
			if (age > 0 && (age2 < 0 || age2 > age)) {
				// the playlist must not be older than the given maximum age
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// The playlist is registered with AudioService only after the status is FRESH.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Helper method to read the last status saved on the local storage.
	 * @param context		the context opening the storage
	 * @return				the last saved status, UNKNOWN if never saved
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		// An unrecognised stored name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.evriren.bestapp.Audio51993.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	/**
	 * Shortcut to return the prefix of this service's action names.
	 * @return		the prefix string
	 */
	public static String getPrefix() {
		// Action names use this prefix. Extra keys use
		// "com.evriren.bestapp.PlaylistManager.extra.", so they cannot be built from it.
		return "com.evriren.bestapp.Audio51993.PlaylistManager.";
	}
	
	/**
	 * Sets the shared playlist.
	 * @param playlist		the playlist to share
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * @param playlist		the playlist to save
	 * @param filename		path and name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// An empty or missing target reports ERROR_SAVING and never reaches SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			// keeps the IOException handler valid for the compiler
			if (false) {
				throw (IOException) null;
			}
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// notify all listeners that a playlist has been saved
			Intent in = new Intent();
			// PLAYLIST_SAVED is sent only after the status is SAVED.
			in.setAction("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(in);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * Sets a new status and saves it internally.
	 * @param newStatus		the new status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		// The status is also written to preferences so the static is* helpers can read it from
		// other contexts. commit() writes synchronously before returning.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.evriren.bestapp.Audio51993.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Notifies any interested activities that an error has occurred.
	 * @param filename		the filename to report, if any
	 * @param playlistId	the playlist identifier to report, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent in = new Intent();
		in.setAction("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast, so callers must call setStatus before
		// broadcastError.
		in.putExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			in.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			in.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(in);
		
	}
	
	/**
	 * @return		the most recently loaded playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns whether an expanding operation is possibly in progress.
	 * @param context	the context opening the playlist storage
	 * @return			TRUE or FALSE
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio51993_PlaylistManager.readStatus(context)
					== PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether a loading operation is possibly in progress.
	 * @param context	the context opening the playlist storage
	 * @return			TRUE or FALSE
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio51993_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether a saving operation is possibly in progress.
	 * @param context	the context opening the playlist storage
	 * @return			TRUE or FALSE
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio51993_PlaylistManager.readStatus(context);
		// EXPANDING counts as saving too, since an EXPAND request can end in a save.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * (Non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// get a reference to the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (Non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// cancel loading/expanding requests
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A running save is never cancelled here. A loader is cancelled only while zipping or
			// unzipping.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/*
	 * (Non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ("com.evriren.bestapp.Audio51993.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is set before the filename is checked, so a bad request moves LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"com.evriren.bestapp.PlaylistManager.extra.FILENAME");
			// Intents without this extra get a one-day limit (86400000 ms = 24 h).
			long maxAge = intent.getLongExtra(
					"com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// check if the process has been cancelled in the meantime
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				// build and broadcast an Intent to report the load
				// operation didn't succeed
				Intent in = new Intent();
				in.setAction(
						"com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				in.addCategory(Intent.CATEGORY_DEFAULT);
				// The status may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
				// loader error.
				in.putExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS",
						status.name());
				in.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(in);
				return;
			}
			
			// as last step, build and broadcast an Intent to inform all
			// receivers that the playlist was successfully loaded
			if (playlist != null) {
				Intent in = new Intent();
				in.setAction("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_LOADED");
				in.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is set before the broadcast, so receivers calling
				// getSharedPlaylist see the new list.
				sharedPlaylist = playlist;
				in.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
				in.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				broadcastManager.sendBroadcast(in);
			}
			
		} else if ("com.evriren.bestapp.Audio51993.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works on the list left by an earlier LOAD; without one it fails with
			// ERROR_EXPANDING.
			Playlist playlist = sharedPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Any missing resource id stays 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(
					"com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrResId = intent.getIntExtra(
					"com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra(
					"com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
					"com.evriren.bestapp.PlaylistManager.extra.FILENAME");
			// A null filename still passes this test, so savePlaylist then reports ERROR_SAVING.
			boolean mustSave = !"".equals(filename) && intent.getBooleanExtra(
					"com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);
			
			Playlist expanded = null;
			
			// check if the process has been cancelled in the meantime
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				// get the string-array resources from the application package,
				// and call the PlaylistBuilder to perform expansion
				Resources res = getResources();
				if (res != null) {
					// prepare the expander and start expansion
					expander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descr = res.getStringArray(descrResId);
						String[] types = res.getStringArray(typesResId);
						// copy data to the expander object
						expander.description = playlist.description;
						expander.author = playlist.author;
						
						// retrieve the playlist category from the existing one
						expander.category = playlist.category;
						
						// get the remaining attributes from the existing list
						expander.image = playlist.image;
						
						expanded = expander.addTracks(files, titles,
								descr, types).build();
					}
				}
			}
			
			// check if the process has been cancelled during expansion
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// as last step, build and broadcast an Intent to inform all
			// receivers that the playlist was successfully expanded
			if (expanded != null) {
				Intent in = new Intent();
				in.setAction(
						"com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				in.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared list is replaced before the broadcast, so receivers see the expanded
				// version.
				sharedPlaylist = expanded;
				in.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
						expanded.id);
				broadcastManager.sendBroadcast(in);
			}
			
			// The save runs after PLAYLIST_EXPANDED, so a failed save still leaves the expansion
			// reported.
			if (mustSave) {
				savePlaylist(expanded, filename);
			}
			
		} else if ("com.evriren.bestapp.Audio51993.PlaylistManager.action.SAVE".equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(
					"com.evriren.bestapp.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
			
		} else if ("com.evriren.bestapp.Audio51993.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand()
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// IntentService runs queued intents one at a time on its worker thread. CANCEL is
			// acted on here, on the main thread, so it reaches the running task at once. The
			// volatile fields make the flags visible across both threads.
			if ("com.evriren.bestapp.Audio51993.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
