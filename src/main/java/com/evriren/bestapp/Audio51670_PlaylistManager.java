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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome by local broadcast. The status is also kept in SharedPreferences, so the static
 * query methods can read it from any Context without a reference to the service.
 */
public class Audio51670_PlaylistManager extends IntentService {
	// actions received
	private static final String ACTION_CANCEL
		= Audio51670_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD
		= Audio51670_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE
		= Audio51670_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND
		= Audio51670_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILENAME
		= "com.evriren.bestapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS
		= "com.evriren.bestapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID
		= "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID
		= "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// keys in SharedPreferences for status
	private static final String STATUS = "STATUS";
	
	// broadcasts sent
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= Audio51670_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED
		= Audio51670_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= Audio51670_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= Audio51670_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// broadcaster for broadcasts
	private LocalBroadcastManager broadcastManager;
	
	// broadcast sent on errors
	private static final String BROADCAST_ERROR
		= Audio51670_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	// status of PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// currently loaded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * set cancelled flag (because an external Stop action occurred, for instance).
	 */
	private volatile boolean cancelled;
	
	// the playlist loader for loading a playlist
	private volatile Playlist.PlaylistLoader loader;
	
	// current playlist builder for expanding a playlist
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Constructor
	 */
	public Audio51670_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio51670_PlaylistManager");
	}
	
	/**
	 * indicate whether or not the status saved in
	 * SharedPreferences says that a playlist is being
	 * expanded.
	 * 
	 * @return <b>true</b> if the saved status is EXPANDING
	 */
	static boolean isExpanding(
		ContextWrapper context
	) {
		// This reads the persisted value, so it reflects the last setStatus call of any instance,
		// not necessarily one that is still running.
		PlaylistStatus status = Audio51670_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * determines if this PlaylistManager object
	 * is currently loading or expanding a playlist.
	 * Calling this method is no guarantee that
	 * the state of this object will remain the same
	 * for any length of time after this method
	 * is called, but until signalled otherwise, it
	 * can be assumed to provide accurate state
	 * information.
	 * 
	 * @return  <b>true</b> if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Like isExpanding, this answers from the persisted status.
		PlaylistStatus status = Audio51670_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * determines if this PlaylistManager object
	 * is currently saving or expanding a playlist.
	 * Calling this method is no guarantee that
	 * the state of this object will remain the same
	 * for any length of time after this method
	 * is called, but until signalled otherwise, it
	 * can be assumed to provide accurate state
	 * information.
	 * 
	 * @return  <b>true</b> if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio51670_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Make an Intent to load a playlist
	 * 
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(
		Context context,
		String filename
	) {
		Intent intent
			= new Intent(
					Audio51670_PlaylistManager.ACTION_LOAD,
					null,
					context,
					Audio51670_PlaylistManager.class
			);

		intent.putExtra(Audio51670_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load started by this
		// intent accepts a file of any age. The one-day default in onHandleIntent applies only
		// when this extra is absent.
		intent.putExtra(Audio51670_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * load the playlist file specified by filename.
	 * 
	 * @return loaded-from-file Playlist object, or null
	 * if file cannot be loaded or is too old
	 */
	private Playlist loadPlaylist(
		String filename,
		long maxAgeMilliSecs
	) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward its age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				
				// attempt to load playlist file
				this.loader.load(this, filename);
				// If the loader was stopped, or stopped on an error, null is returned and the
				// status is left as it was.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// playlist loaded OK; but check whether it's too old.
					long playlistAge
						= (currentTimeMilliSecs - this.loader.timestamp);
					
					// Example: a max age of 86400000 (one day) and a file last modified two days
					// ago give an age of 172800000, so the result is STALE. A negative age,
					// meaning a modification time later than now, is stale too. A max age of 0 or
					// less skips the check.
					if (maxAgeMilliSecs > 0L
					&&  (playlistAge < 0L || playlistAge > maxAgeMilliSecs)
					) {
						// playlist is too stale.
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// playlist is good. retrieve it and signal that it's
						// fresh
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// unable to load playlist for some reason
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Read status from SharedPreferences.
	 * 
	 * @param context
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With nothing stored the result is UNKNOWN. The preferences name must match the one used
		// in setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
			= context.getSharedPreferences(
					"com.evriren.bestapp.Audio51670.PlaylistManager",
					Context.MODE_PRIVATE
			);
		
		if (prefs != null && prefs.contains(Audio51670_PlaylistManager.STATUS)) {
			status
				= PlaylistStatus.valueOf(
					prefs.getString(
						Audio51670_PlaylistManager.STATUS,
						PlaylistStatus.UNKNOWN.name()
					)
				);
		}
		
		return status;
	}

	/**
	 * Get the string to prefix playlist manager
	 * actions with
	 */
	public static String getActionPrefix() {
		return "com.evriren.bestapp.Audio51670.PlaylistManager.";
	}

	/**
	 * set the current playlist object
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives this service instance, which stops once
		// its queue is empty. A later EXPAND or SAVE reads it from here.
		Audio51670_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save the current playlist
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(
		Playlist playlist,
		String filename
	) {
		// A missing playlist or a null or empty filename ends as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// spec error
			this.broadcastError(filename, null);
		} else {			
			// save playlist
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saver in the loader field lets onDestroy see it. onDestroy leaves it
			// running while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader != null) {
				try {					
					// attempt to save playlist file
					this.loader.save(this, filename);
					
					// SAVED is set only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					
					Intent savePlaylistIntent = new Intent();
					savePlaylistIntent.setAction(
						Audio51670_PlaylistManager.BROADCAST_PLAYLIST_SAVED
					);
					savePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					/* -------------------------------- /
					/ pass file name to intent
					/ -------------------------------- */
					savePlaylistIntent.putExtra(
						Audio51670_PlaylistManager.EXTRA_FILENAME, filename
					);
					
					this.broadcastManager.sendBroadcast(savePlaylistIntent);
				} catch (IOException e) {
					// unable to save playlist for some reason
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					
					// spec error
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Save status to SharedPreferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy is set first because broadcastError reads this.status.
		this.status = status;
		SharedPreferences prefs
			= this.getSharedPreferences(
					"com.evriren.bestapp.Audio51670.PlaylistManager",
					Context.MODE_PRIVATE
			);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString(Audio51670_PlaylistManager.STATUS, status.name());
				// commit writes synchronously on the worker thread, so the static readers see the
				// new status once this returns.
				ed.commit();
			}
		}
	}

	/**
	 * let any listeners know there's an error.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(
		String filename,
		String playlistId
	) {
		// The broadcast carries the current status, so callers must call setStatus before this.
		Intent intent = new Intent();
		intent.setAction(Audio51670_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		/* ------------------------------------ /
		/ pass status, file name(s) to any intent
		/ ------------------------------------ */
		intent.putExtra(
			Audio51670_PlaylistManager.EXTRA_STATUS,
			this.status.name()
		);

		if (filename != null) {
			intent.putExtra(
				Audio51670_PlaylistManager.EXTRA_FILENAME, filename
			);
		}
		
		if (playlistId != null) {
			intent.putExtra(Audio51670_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId
			);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio51670_PlaylistManager.currentPlaylist;
	}
	
	
	// --------------------------
	// Life Cycle Callback Methods
	// --------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted when the service is destroyed. A running load is
		// stopped by marking its loader STOPPED.
		if (status != PlaylistStatus.SAVING
		&& this.loader != null
		&& (this.loader.isRunning() || this.loader.isPending())
		) {
			// stop loader
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		// stop expander
		if (this.expander != null
		&&	(this.expander.isRunning() || this.expander.isPending())
		) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// ACTION_CANCEL also reaches this queue through super.onStartCommand, but it matches
			// no branch here. Its work is done in onStartCommand.
			if (Audio51670_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				// passed-in intent is to load a playlist
				String filename
					= intent.getStringExtra(Audio51670_PlaylistManager.EXTRA_FILENAME);

				// One day (86400000 ms) is used only when the extra is missing.
				long maxAgeMilliSecs
					= intent.getLongExtra(
						Audio51670_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L			// one day in milliseconds
					);

				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
					// spec error
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					
					// The cancelled flag covers a cancel that came before the load started, and
					// loader.isCancelled() covers one that came during it. Either way the result is
					// reported as CANCELLED_LOADING through the error broadcast, even if a
					// playlist was read.
					if (!this.cancelled
						&& (loader == null || !this.loader.isCancelled())
						&& (expander == null || !this.expander.isCancelled())) {
						/* status is not cancelled.
						 * create & send an Intent to signal completion (either
						 * with an error, or with a non-null playlist), even if
						 * playlist is null here.
						 */
						if (playlist != null) {
							// notify BroadcastReceiver
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(
									Audio51670_PlaylistManager.BROADCAST_PLAYLIST_LOADED
								);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The current playlist is replaced only on an uncancelled load
								// that returned a playlist. A failed load keeps the previous one.
								Audio51670_PlaylistManager.currentPlaylist
									= playlist;
								
								/* -------------------------------- /
								/ pass file name and playlist id to intent
								/ -------------------------------- */
								playlistLoadedIntent.putExtra(
									Audio51670_PlaylistManager.EXTRA_FILENAME, filename
								);
								playlistLoadedIntent.putExtra(
									Audio51670_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id
								);
								
								this.broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// The status sent with this broadcast is the one loadPlaylist left,
							// for example STALE or NOT_FOUND, so listeners can tell why.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(
								Audio51670_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
							);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							/* -------------------------------- /
							/ pass file name and status to intent
							/ -------------------------------- */
							playlistNotLoadedIntent.putExtra(
								Audio51670_PlaylistManager.EXTRA_STATUS, this.status.name()
							);
							playlistNotLoadedIntent.putExtra(
								Audio51670_PlaylistManager.EXTRA_FILENAME, filename
							);
							
							this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// spec error
						this.broadcastError(filename,  null);
					}
				}
			} else if (Audio51670_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				/* playlist should be in memory. if it's not, an error
				 * is broadcast.
				 */
				Playlist playlist = null;
				// EXPAND works only on the in-memory playlist. With none loaded it ends as
				// ERROR_EXPANDING, and the broadcast has no filename or id.
				Playlist origPlaylist = Audio51670_PlaylistManager.currentPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = "";
					boolean saveAfterExpand = false;
					
					// Each resource id is 0 when its extra is absent. getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, so callers must
					// supply all four.
					filesResId = intent.getIntExtra(Audio51670_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId
						= intent.getIntExtra(Audio51670_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId
						= intent.getIntExtra(Audio51670_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId
						= intent.getIntExtra(Audio51670_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio51670_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A missing (null) filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpand
						= (!"".equals(filename))
						&& intent.getBooleanExtra(
							Audio51670_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false
						);
	
					// don't even try to proceed if it's already been cancelled
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// spec error
						this.broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander
								= new Playlist.PlaylistBuilder(
									origPlaylist.id, origPlaylist.name
								);
	
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
	
								// carry the original playlist's settings over
								this.expander.description = origPlaylist.description;
								this.expander.author = origPlaylist.author;
								this.expander.category = origPlaylist.category;
								this.expander.image = origPlaylist.image;
	
								playlist
									= this.expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
								
					// check whether or not playlist builder was cancelled
					if (this.expander != null && this.expander.isCancelled()) {
						// stopped by intent
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// spec error
						this.broadcastError(null, playlistId);
					} else if (playlist == null) {
						// Any path that built no playlist ends here, including a null Resources
						// object.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// spec error
						this.broadcastError(null, playlistId);
					} else {
						// playlist was expanded
						this.setStatus(PlaylistStatus.EXPANDED);
		
						// update Service state
						AudioService.onPlaylistExpanded(origPlaylist);
						
						// send broadcast Intent if no error
						if (playlist != null) {
							// The builder took its id from the original playlist, so listeners
							// receive the same id as before.
							playlistId = playlist.id;
							
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(
								Audio51670_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED
							);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// make new Playlist the current one
							Audio51670_PlaylistManager.currentPlaylist = playlist;
	
							/* -------------------------------- /
							/ pass playlist id to intent
							/ -------------------------------- */
							playlistExpandedIntent.putExtra(
								Audio51670_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId
							);
							
							this.broadcastManager.sendBroadcast(
								playlistExpandedIntent
							);
						}
		
						// The expanded broadcast goes out before the save. The save then sends its
						// own SAVED or error broadcast.
						if (saveAfterExpand) {
							this.savePlaylist(playlist, filename);
						}
					}
				} else {
					// that in-memory playlist went away while doing something
					// else. issue an error.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// spec error
					this.broadcastError(null,  null);
				}
			} else if (Audio51670_PlaylistManager.ACTION_SAVE.equals(action)) {
				// must save using the current --in memory-- playlist...
				this.setStatus(PlaylistStatus.SAVING);
				// This saves whatever is current when the intent runs, not when it was queued.
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(
					Audio51670_PlaylistManager.currentPlaylist,
					intent.getStringExtra(Audio51670_PlaylistManager.EXTRA_FILENAME)
				);
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier LOAD or EXPAND. That is why the flag, loader and
	 * expander fields are volatile.
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		int flags,
		final int startId
	) {
		// A null intent gives an empty action, which matches nothing.
		final String action
			= ((intent == null) ? "" : intent.getAction());
		
		if (Audio51670_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// stop the loader
			this.cancelled = true;
			
			if (this.loader != null) {
				// Setting STOPPED is how a running load is interrupted. onHandleIntent checks
				// loader.isCancelled() once loadPlaylist returns.
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
