/*
 * Runs playlist work one request at a time on the IntentService worker thread and reports each
 * outcome as a local broadcast. The work is loading a playlist from a file, expanding it with
 * tracks from resource arrays, and saving it. The current playlist lives in a static field shared
 * by all callers: a successful load replaces it, an expansion replaces it with the expanded copy,
 * and a save writes out whatever it holds. Every step writes its status both to a volatile field
 * and to shared preferences, so other components can check progress through the static status
 * helpers. A cancel request is caught in onStartCommand on the main thread, which flags the
 * running loader or builder.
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
 * a service on a separate handler thread. 
 *
 */
public class Audio51693_PlaylistManager extends IntentService {

	/**
	 * Shared with other classes through the static accessors; onHandleIntent writes it only after
	 * a successful load or expansion, so failed work leaves the previous playlist in place.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Loader for the current load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader storage = null;

	/**
	 * Builder for the current expansion, also reached from the main thread for cancellation.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;

	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name, so
	 * it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and never cleared while this service instance lives.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	// ----------  Actions  ----------
	private static final String ACTION_BASE = "com.evriren.bestapp.Audio51693.PlaylistManager.action.";

	private static final String ACTION_LOAD_PLAY_LIST = ACTION_BASE + "LOAD";

	private static final String ACTION_EXPAND_PLAY_LIST = ACTION_BASE + "EXPAND";

	private static final String ACTION_SAVE_PLAY_LIST = ACTION_BASE + "SAVE";

	private static final String ACTION_CANCEL_WORK = ACTION_BASE + "CANCEL";

	/**
	 * Uses MAX_AGE_INFINITE, so the file is accepted however old it is; a load intent without this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context _context, String _filename) {
		Intent i = new Intent(ACTION_LOAD_PLAY_LIST, null, _context, Audio51693_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, _filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_INFINITE);

		return i;
	}

	// ----------  Extras  ----------

	// Extras used to pass default basic info to playlist manager
	private static final String EXTRA_BASE = "com.evriren.bestapp.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final long MAX_AGE_INFINITE = 0L; // max age stands for infinite age (forever valid)

	private static final long MAX_AGE_ONE_DAY = 86400000L; // 1000 * 60 * 60 * 24

	private static final String CTRL_C = "com.evriren.bestapp.Audio51693.PlaylistManager.";

	private static final String CTRL_PREFIX = CTRL_C;

	// ----------  Broadcast event strings  ----------

	static final String BCKEY_BASE = CTRL_C + "broadcast.";

	static final String BCKEY_PLAYLIST_LOADED = BCKEY_BASE + "PLAYLIST_LOADED";

	static final String BCKEY_PLAYLIST_NOT_LOADED = BCKEY_BASE + "PLAYLIST_NOT_LOADED";

	static final String BCKEY_PLAYLIST_EXPANDED = BCKEY_BASE + "PLAYLIST_EXPANDED";

	static final String BCKEY_PLAYLIST_SAVED = BCKEY_BASE + "PLAYLIST_SAVED";

	static final String BCKEY_ERROR = BCKEY_BASE + "ERROR";

	public static String getPrefix() {
		return CTRL_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist _playlist) {
		Audio51693_PlaylistManager.loadedPlaylist = _playlist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component can call
	 * them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper _context) {
		final PlaylistStatus ps = getStoredStatus(_context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper _context) {
		final PlaylistStatus ps = getStoredStatus(_context);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper _context) {
		final PlaylistStatus ps = getStoredStatus(_context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	public Audio51693_PlaylistManager() {
		super("Audio51693_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Save broadcastManager to a member field by using getInstance
		broadcastManager = LocalBroadcastManager.getInstance( this ) ;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAY_LIST.equals(action)) {

				// Persisted before the file is read, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY);
				if ( filename != null && ! "".equals ( filename ) ) {
					Playlist playlist = loadPlaylist ( filename, maxAgeMillisec ) ;

					// A cancel that arrives mid-load only sets flags, so the result is checked
					// here and discarded even if a playlist was read; each null check guards only
					// its own isCancelled call.
					if ( cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null );
					}
					else if ( playlist != null ) {
						if (playlist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BCKEY_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast( bcIntent ) ;
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell those cases apart.
						Intent bcIntent = new Intent();
						bcIntent.setAction(BCKEY_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast( bcIntent ) ;
					}
				}
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}
			} else if (ACTION_EXPAND_PLAY_LIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the previously loaded playlist; without one it fails with
				// ERROR_EXPANDING and no ids.
				final Playlist base_pl = loadedPlaylist;
				Playlist playlist = null;
				if ( base_pl != null ) {
					final String base_id = base_pl.id ; // for broadcast reporting anyway
					// The caller must supply all four ids, since getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
					// Saving happens only if the intent asks for it and the filename is not empty;
					// savePlaylist itself rejects a null filename with ERROR_SAVING.
					final boolean savePlayList = ! "".equals ( filename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, base_pl.id ); // no filename expected
						return;
					}
					else if ( base_pl != null ) {
						Resources res = getResources();
						if ( res != null ) {
							// The builder takes the base id and name; the metadata below is copied
							// so the expanded playlist keeps it.
							expander = new Playlist.PlaylistBuilder(base_pl.id, base_pl.name);
							if ( expander != null ) {
								final String[] files = res.getStringArray(filesResId);

								final String[] titles = res.getStringArray(titlesResId);

								final String[] descs = res.getStringArray(descriptionsResId);

								final String[] trackTypeStrings = res.getStringArray(trackTypesResId);

								expander.description = base_pl.description;

								expander.author = base_pl.author;

								expander.category = base_pl.category;

								expander.image = base_pl.image;

								playlist = expander.addTracks(files, titles, descs, trackTypeStrings).build() ;
							}
						}
					}

					// A cancel during addTracks or build is reported even if a playlist was
					// produced, and that playlist is dropped.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, base_id );
					}
					else if ( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the base playlist, before loadedPlaylist is replaced
						// by the expanded one.
						AudioService.onPlaylistExpanded( base_pl );

						if (playlist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BCKEY_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast( bcIntent ) ;
						}

						// The save runs on the same worker thread right after, so SAVING and then
						// SAVED or ERROR_SAVING overwrite EXPANDED.
						if ( savePlayList ) {
							savePlaylist ( playlist, filename ) ;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, base_id );
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
			} else if (ACTION_SAVE_PLAY_LIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds at this moment; with nothing loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist ( getLoadedPlaylist(), filename ) ;
			} else if (ACTION_CANCEL_WORK.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand( Intent _intent, int _flags, int _startId )
	{
		// IntentService handles queued intents one by one, so a cancel must act here on the main
		// thread to reach work already running; the intent still goes to super and is ignored in
		// onHandleIntent.
		if ( _intent != null && ACTION_CANCEL_WORK.equals(_intent.getAction()) ) {
			cancelled = true ;
			if ( storage != null )
			{
				storage.state = Playlist.PlaylistLoader.State.CANCELLED ;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
			// Asks the system to stop this service, which leads to onDestroy.
			stopSelf() ;
		}

		return super.onStartCommand( _intent, _flags, _startId );
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not marked cancelled at
		// shutdown, while a pending or running builder is cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( storage != null && ( storage.isPending() || storage.isRunning() ) ) {
				storage.state = Playlist.PlaylistLoader.State.CANCELLED ;
			}
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}

		super.onDestroy() ;
	}

	/**
	 * Returns null unless the loader neither failed nor was cancelled and the file is fresh
	 * enough; STALE, NOT_FOUND and ERROR_LOADING are set for those cases.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisec ) {
		Playlist playlist = null ;

		storage = new Playlist.PlaylistLoader() ;
		if ( storage != null ) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				storage.load( this, filename ) ;

				if ( !storage.isCancelled() && !storage.isFailed() ) {
					final long age = now - storage.timestamp;
					// A max age of 0 turns the check off. Example: with the one-day limit of
					// 86400000 and a timestamp 90000000 ms before now, age exceeds the limit and
					// the file is STALE; a timestamp in the future gives a negative age and is
					// STALE too.
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist( this );
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded( playlist );
					}
				}

			} catch ( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist ;
	}

	private void savePlaylist ( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals ( filename )  ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null );
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces storage, so a cancel or onDestroy now acts on this save.
			storage = new Playlist.PlaylistLoader ( playlist ) ;

			if ( storage != null )
			{
				try {
					storage.save( this, filename ) ;
					setStatus(PlaylistStatus.SAVED);

					Intent bcIntent = new Intent();
					bcIntent.setAction(BCKEY_PLAYLIST_SAVED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast( bcIntent ) ;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStoredStatus in another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus ( PlaylistStatus _status )
	{
		status = _status ;

		// Save status to reflect status changes everywhere
		// Store info to persistence storage
		final SharedPreferences prefs = getSharedPreferences("com.evriren.bestapp.Audio51693.PlaylistManager", Context.MODE_PRIVATE) ;

		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
			editor.putString( "STATUS", _status.name());
			editor.commit();
		}
		}
	}

	/**
	 * Sends the current status name with an optional filename and playlist id; callers set the
	 * status first so receivers see the reason for the failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction( BCKEY_ERROR ) ;
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast( bcIntent ) ;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the preference file name must match the one
	 * setStatus writes.
	 */
	static PlaylistStatus getStoredStatus ( ContextWrapper _context )
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = _context.getSharedPreferences("com.evriren.bestapp.Audio51693.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains( "STATUS" ))
			ps = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

		return ps ;
	}

}
