/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a longer playlist from string-array resources, SAVE writes the current playlist, and CANCEL
 * stops the work in flight. Results reach other components in two ways: through the static
 * currentPlaylist, which LOAD and EXPAND replace before broadcasting, and through local broadcasts
 * whose actions start with getActionPrefix(). The progress status is mirrored into
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * ContextWrapper. EXPAND needs a current playlist, so it has to follow a LOAD or a
 * setCurrentPlaylist call.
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

public class Audio51823_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread in onHandleIntent writes this while onStartCommand and onDestroy read it
	 * on the main thread, hence volatile; cancelled, loader and status are shared the same way.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; LOAD, EXPAND and setCurrentPlaylist set it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * In-memory copy of the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio51823_PlaylistManager() {
		super("Audio51823_PlaylistManager");
	}

	/**
	 * The action equals getActionPrefix() + "action.LOAD"; a max age of 0 turns off the staleness
	 * check in loadPlaylist, while an intent without that extra gets 86400000 ms, that is 24
	 * hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.evriren.bestapp.Audio51823.PlaylistManager.action.LOAD",
				null, context, Audio51823_PlaylistManager.class);
		intent.putExtra(
				"com.evriren.bestapp.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.evriren.bestapp.Audio51823.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True during EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the loader is cancelled or fails (status stays LOADING from the caller),
	 * when the file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING);
	 * onHandleIntent turns that null into a cancel or PLAYLIST_NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Taken before load, so the age is measured from the start of this request.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.isFailed()) {
					playlist = null;
				} else {
					long age = now - this.loader.timestamp;
					
					// Example: maxAge 86400000 and a timestamp two days old give age 172800000 >
					// maxAge, so STALE; a timestamp later than now gives a negative age and is
					// stale too; maxAge 0 accepts any age.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
	
					playlist = null;
					} else {
						playlist = this.loader.getPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent updates
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing is stored; setStatus stores status.name(), which valueOf maps
	 * back, and valueOf throws IllegalArgumentException for a string that is no PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.evriren.bestapp.Audio51823.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio51823_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * ERROR broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isSuccess = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this, filename);

					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra(
							"com.evriren.bestapp.PlaylistManager.extra.FILENAME",
							filename);

					this.broadcastManager.sendBroadcast(intent);

					isSuccess = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (!isSuccess) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in other components returns
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.evriren.bestapp.Audio51823.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets its error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.evriren.bestapp.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			intent.putExtra(
					"com.evriren.bestapp.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null) {
			intent.putExtra(
					"com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
		// call, so it is always set when needed.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save runs, the loader is not marked cancelled; a pending or running expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set first, so isLoading reports true for the whole request; the outcomes below
				// overwrite it.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra(
								"com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading, so a CANCEL that arrived meanwhile wins over any result;
				// a cancelled expander left by an earlier EXPAND in this instance counts too.
				if (this.cancelled
						|| this.loader != null && this.loader.isCancelled()
						|| this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent
								.addCategory("android.intent.category.DEFAULT");

						// Stored before sending, so receivers calling getCurrentPlaylist get this
						// playlist.
						Audio51823_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent
								.putExtra(
										"com.evriren.bestapp.PlaylistManager.extra.FILENAME",
										filename);
						broadcastIntent
								.putExtra(
										"com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent
							.addCategory("android.intent.category.DEFAULT");
					// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader reported failure.
					broadcastIntent.putExtra(
							"com.evriren.bestapp.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent
							.putExtra(
									"com.evriren.bestapp.PlaylistManager.extra.FILENAME",
									filename);

					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever LOAD or setCurrentPlaylist left; with none, the request ends in
				// ERROR_EXPANDING.
				Playlist playlist = Audio51823_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;

				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descsResId = 0;
				int typesResId = 0;
				String filename = "";
				boolean autoSave = false;

				if (playlist != null) {
					playlistId = playlist.id;

					filesResId = intent
							.getIntExtra(
									"com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
									0);
					titlesResId = intent
							.getIntExtra(
									"com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descsResId = intent
							.getIntExtra(
									"com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					typesResId = intent
							.getIntExtra(
									"com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
					// Needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a null
					// filename still passes this test and then fails inside savePlaylist with
					// ERROR_SAVING.
					autoSave = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();

					if (res != null) {
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

						if (this.expander != null) {
							// The caller must supply all four array ids; a missing extra defaults
							// to 0, for which getStringArray throws Resources.NotFoundException.
							String[] filesStrArr = res.getStringArray(filesResId);
							String[] titlesStrArr = res.getStringArray(titlesResId);
							String[] descriptionsStrArr = res.getStringArray(descsResId);
							String[] trackTypesStrArr = res.getStringArray(typesResId);

							// The result keeps the source's id, name, description, image, author
							// and category; only the tracks come from the arrays.
							this.expander.description = playlist.description;
							this.expander.image = playlist.image;
							this.expander.author = playlist.author;

							this.expander.category = playlist.category;

							expandedPlaylist = this.expander.addTracks(filesStrArr, titlesStrArr, descriptionsStrArr, trackTypesStrArr).build();
						}
					}
				}
				
				// A cancel issued by onStartCommand during addTracks or build shows up here.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory("android.intent.category.DEFAULT");

							// Replaced before the broadcast, so receivers and a later SAVE get the
							// expanded playlist.
							Audio51823_PlaylistManager.currentPlaylist = expandedPlaylist;

							broadcastIntent
									.putExtra(
											"com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);

							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after PLAYLIST_EXPANDED, so the status moves from EXPANDED to
						// SAVING to SAVED, or to ERROR_SAVING.
						if (autoSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again only for valid inputs; invalid ones go straight
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Audio51823_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel handling is done in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker reaches it, so CANCEL can
	 * stop the request already inside onHandleIntent; super still queues the CANCEL intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Asks the service to stop; onDestroy then cancels whatever is still pending or
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
