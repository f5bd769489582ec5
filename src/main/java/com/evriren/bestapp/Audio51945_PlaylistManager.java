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
 * A service that loads, expands and saves playlists, with static helper
 * methods for querying its status.
 */
public class Audio51945_PlaylistManager extends IntentService {

	// The playlist currently held by the PlaylistManager.
	private static Playlist currentPlaylist;
	/**
	 * Every action and broadcast name is built from this prefix, so onHandleIntent, onStartCommand
	 * and any listeners all depend on it staying the same. It differs from EXTRA_PREFIX, which has
	 * no "Audio51945." segment.
	 */
	public static String getActionPrefix()
	{
		return "com.evriren.bestapp.Audio51945.PlaylistManager.";
	}

	// Prefix of the keys of the Intent extras.
	private static final String EXTRA_PREFIX = "com.evriren.bestapp.PlaylistManager.";
	
	// The SharedPreferences name for these PlaylistManager settings.
	private static final String PREFERENCES_NAME = "com.evriren.bestapp.Audio51945.PlaylistManager";

	// The SharedPreferences key for the playlist status.
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

	/* Status of the PlaylistManager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The object that does the actual loading and saving of the playlist.
	private volatile Playlist.PlaylistLoader loader;

	// The object that expands the current playlist.
	private volatile Playlist.PlaylistBuilder expander;

	// Whether the PlaylistManager has been cancelled.
	private volatile boolean cancelled;

	// Broadcaster for messages that the PlaylistManager relays to its
	// listeners.
	private LocalBroadcastManager broadcaster;

	/**
	 * Constructor for the PlaylistManager.
	 */
	public Audio51945_PlaylistManager() {
		// The name is given to the IntentService worker thread. Commands run on that thread one at
		// a time, in arrival order.
		super("Audio51945_PlaylistManager");
	}

	/**
	 * Create an Intent that loads a playlist. The Intent can be run from an
	 * Activity by doing something like this:
	 * <p>
	 * <code>startService(Audio51945_PlaylistManager.createLoadIntent(this, filename));</code>
	 * 
	 * @param ctx
	 *            A context, typically the calling Activity.
	 * @param filename
	 *            The playlist file to load.
	 * @return An Intent that loads a playlist
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// The Intent names this class explicitly, so it is delivered only to this service.
		Intent intent = new Intent(Audio51945_PlaylistManager.getActionPrefix() + "action.LOAD", null,
				ctx, Audio51945_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
				filename);
		// A value of 0 turns off the age check in loadPlaylist. Because the extra is always
		// present, the one-day default in onHandleIntent never applies to Intents made here.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Loads the playlist and returns it. Whether it's fresh or stale depends on
	 * the specified maximum age. If the playlist is stale, the method returns
	 * null.
	 * 
	 * @param filename
	 *            The desired playlist filename.
	 * @param maxAgeMillisecs
	 *            Maximum age of the playlist, in milliseconds. If the playlist
	 *            is older than this, it returns null. If 0 is specified, don't
	 *            check the age limit.
	 * @return The playlist, or null if it couldn't be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// The serializer is stored in the field so that onStartCommand and onDestroy can mark it
		// CANCELLED while a load is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// When was the file created?
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open returns null without calling setStatus. In that case
				// the status stays LOADING.
				if (loader.isCancelled() || loader.isFailed())
					return null;
				long fileCreateTime = loader.timestamp;
				long elapsed = now - fileCreateTime;
				// Worked example: with a maximum age of 86400000 and a file timestamp 90000000 ms
				// ago, the playlist is STALE. A timestamp in the future, which gives a negative
				// elapsed time, is also STALE.
				if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				// FRESH is set only after read returns. AudioService is told about the playlist
				// before the caller stores it as currentPlaylist.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current status of the PlaylistManager, as stored in the
	 * SharedPreferences. If no status has been stored yet, it returns UNKNOWN.
	 * 
	 * @param context
	 *            A context, in case we need one to get to the SharePreferences.
	 * @return The current status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(
					PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Sets the current playlist to the one specified.
	 * 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This field is static, so it outlives any single service instance. SAVE and EXPAND act on
		// it.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Verify that the Intent contains usable parameters.
		if (playlist == null || filename == null || "".equals(filename)) {
			// filename may be null or empty here. broadcastError leaves out the FILENAME extra
			// when it is null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Save the playlist.
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced so that a CANCEL can mark this serializer CANCELLED. onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				String messageAction = Audio51945_PlaylistManager.getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED";
				Intent messageIntent = new Intent();
				messageIntent.setAction(messageAction);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_PREFIX
						+ "extra.FILENAME", filename);
				broadcaster.sendBroadcast(messageIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status of the PlaylistManager and stores it in the
	 * SharedPreferences.
	 * 
	 * @param status
	 *            The status of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so broadcastError reports the new status even when
		// SharedPreferences cannot be reached.
		this.status = status;
		// Store the status in SharedPreferences.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(PREFERENCES_STATUS_KEY, status.name());
		// commit writes synchronously, so a getStatus call from another component sees the new
		// value as soon as this returns.
		editor.commit();
	}

	/**
	 * Broadcasts an error message that lets the listeners know that the
	 * PlaylistManager was unable to load, expand or save a playlist.
	 * 
	 * @param filename
	 *            Name of the file specified by the user (optional).
	 * @param playlistId
	 *            ID of the current playlist (optional).
	 */
	private void broadcastError(String filename, String playlistId) {
		String messageAction = Audio51945_PlaylistManager.getActionPrefix()
				+ "broadcast.ERROR";
		Intent messageIntent = new Intent();
		messageIntent.setAction(messageAction);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before calling this
		// method.
		messageIntent.putExtra(EXTRA_PREFIX
				+ "extra.STATUS", status.name());
		if (filename != null)
			messageIntent.putExtra(EXTRA_PREFIX
					+ "extra.FILENAME", filename);
		if (playlistId != null)
			messageIntent.putExtra(EXTRA_PREFIX
					+ "extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(messageIntent);
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether or not the PlaylistManager is expanding a playlist.
	 * 
	 * @param ctx
	 *            A context, in case we need one to get to the SharedPreferences
	 *            object.
	 * @return true if the PlaylistManager is expanding a playlist, false
	 *         otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the PlaylistManager is loading or expanding a
	 * playlist.
	 * 
	 * @param ctx
	 *            A context, in case we need one to get to the SharedPreferences
	 *            object.
	 * @return true if the PlaylistManager is loading or expanding a playlist,
	 *         false otherwise.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the PlaylistManager is saving or expanding a
	 * playlist.
	 * 
	 * @param ctx
	 *            A context, in case we need one to get to the SharedPreferences
	 *            object.
	 * @return true if the PlaylistManager is saving a playlist or expanding a
	 *         playlist, false otherwise.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when PlaylistManager is first started. Create a
	 * LocalBroadcastManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// broadcaster is null until onCreate runs. Every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when PlaylistManager is destroyed. Cancel the running playlist
	 * loader (unless it is saving) and expander.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, a running serializer is not cancelled. Otherwise a
		// serializer that is reading or writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE commands and broadcasts their results.
	 * 
	 * @param command
	 *            The PlaylistManager command that calls this method.
	 */
	@Override
	protected void onHandleIntent(Intent command) {
		// A null command is ignored.
		if (command != null) {

			String action = command.getAction();

			/*
			 * Load an existing playlist. Parameters: Playlist filename
			 * (String), maximum age in milliseconds (long).
			 */
			
			if ((Audio51945_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get parameters from the command; the default maximum age is
				// one day.
				String filename = command.getStringExtra(EXTRA_PREFIX
						+ "extra.FILENAME");
				// 86400000 = 24 * 60 * 60 * 1000 ms, which is one day.
				long maxAgeMillisecs = command.getLongExtra(EXTRA_PREFIX
						+ "extra.MAX_AGE_MILLISECS",
						86400000L);

				// Verify that the Intent contains usable parameters.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Check for cancellation of the load.
				boolean cancelledLoader = cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled());

				// A cancellation wins even if a playlist was read. In that case currentPlaylist is
				// left unchanged.
				if (cancelledLoader) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Error or success?
				if (playlist == null) {
					String messageAction = Audio51945_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED";
					Intent messageIntent = new Intent();
					messageIntent.setAction(messageAction);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_PREFIX
							+ "extra.STATUS", status.name());
					messageIntent.putExtra(EXTRA_PREFIX
							+ "extra.FILENAME", filename);
					broadcaster.sendBroadcast(messageIntent);
				} else {
					// currentPlaylist is replaced only when the load succeeds.
					currentPlaylist = playlist;
					String messageAction = Audio51945_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED";
					Intent messageIntent = new Intent();
					messageIntent.setAction(messageAction);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(
							EXTRA_PREFIX
									+ "extra.FILENAME", filename);
					messageIntent.putExtra(
							EXTRA_PREFIX
									+ "extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(messageIntent);
				}

				/*
				 * Expand a playlist. Parameters: Resource ID for the file names
				 * (int), resource ID for the title names (int), resource ID for
				 * the descriptions (int), resource ID for the track types
				 * (int), file name to use after expanding (String), and whether
				 * to save after expanding (boolean).
				 */
			} else if ((Audio51945_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// The static field is read once, so a later setCurrentPlaylist does not affect
				// this expansion.
				Playlist playlist = null, workingPlaylist = currentPlaylist;
				String originalPlaylistId = null;
				if (workingPlaylist != null) {
					// This ID is kept so error broadcasts can name the source playlist.
					originalPlaylistId = workingPlaylist.id;
					// Get the ID's of the playlist file names,
					// titles, etc., from the command.
					int filesResId = command.getIntExtra(
							EXTRA_PREFIX
									+ "extra.FILES_RES_ID", 0);
					int titlesResId = command.getIntExtra(
							EXTRA_PREFIX
									+ "extra.TITLES_RES_ID", 0);
					int descriptionsResId = command.getIntExtra(
							EXTRA_PREFIX
									+ "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = command.getIntExtra(
							EXTRA_PREFIX
									+ "extra.TRACK_TYPES_RES_ID", 0);

					// Get the name of the file to use when saving the expanded
					// playlist.
					String filename = command
							.getStringExtra(EXTRA_PREFIX
									+ "extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = command.getBooleanExtra(
								EXTRA_PREFIX
										+ "extra.SAVE_AFTER_EXPANDING", false);
					}

					// Expand the current playlist.
					boolean cancelledExpander = cancelled;
					// This checks only a CANCEL that arrived before the expansion started.
					if (cancelledExpander) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						return;
					} else if (workingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander is created for each command. It is stored in the
							// field so that onStartCommand can cancel it.
							expander = new Playlist.PlaylistBuilder(workingPlaylist.id,
									workingPlaylist.name);
							if (expander != null) {
								// Get the playlist data arrays.
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Expand the playlist with the data arrays.
								expander.author = workingPlaylist.author;
								expander.description = workingPlaylist.description;
								expander.category = workingPlaylist.category;
								expander.image = workingPlaylist.image;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Check for cancellation of the expansion.
					cancelledExpander = (expander != null && expander.isCancelled());
					if (cancelledExpander) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					// Did the expansion succeed?
					if (playlist != null) {
						/*
						 * Use the expanded playlist as the current playlist
						 * and notify the listeners that the playlist has been
						 * expanded.
						 */
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, and does so before
						// currentPlaylist points to the expanded one.
						AudioService.onPlaylistExpanded(workingPlaylist);
						currentPlaylist = playlist;
						String messageAction = Audio51945_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED";
						Intent messageIntent = new Intent();
						messageIntent.setAction(messageAction);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra(
								EXTRA_PREFIX
										+ "extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(messageIntent);

						// Save the playlist, if applicable.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// Expansion failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				/*
				 * Save the current playlist. Parameters: File name (String).
				 */
			} else if ((Audio51945_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVING is set here and again inside savePlaylist once the arguments pass its
				// checks.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						command.getStringExtra(EXTRA_PREFIX
								+ "extra.FILENAME"));

				/*
				 * Cancel the PlaylistManager. Parameters: none.
				 */
			} else if ((Audio51945_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Cancel the loading, expanding or saving operation which the
	 * PlaylistManager is currently performing, when a CANCEL command arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (Audio51945_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// Nothing in this class clears this flag. Every later command handled by this instance
			// sees it as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super still queues the Intent, so a CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
