/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and announces each outcome through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in the volatile field and in a private SharedPreferences file, so other
 * components can ask about progress through the static readStatus helpers without binding to the
 * service. The resulting playlist sits in a static field that outlives each service instance.
 * Expanding therefore needs a playlist already put there by a load or by setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and works by flagging the running
 * loader or builder.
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

public class Audio51850_PlaylistManager extends IntentService {
	
	/**
	 * Action names are built from getPrefix during static initialisation, so changing its value
	 * renames every action and broadcast, while the extra keys use their own fixed strings.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.evriren.bestapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.evriren.bestapp.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String SP_STATUS_KEY = "STATUS";
	
	/**
	 * Written by the worker thread and read from the main thread in onDestroy; volatile makes the
	 * latest value visible there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static because the IntentService stops itself once its queue is empty, and the playlist has
	 * to survive until the next intent.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Creates a new PlaylistManager and sets the name of the worker thread.
	 */
	public Audio51850_PlaylistManager() {
		super("Audio51850_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio51850_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the freshness check in loadPlaylist, overriding the 24-hour
		// default used when this extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
    /**
     * Returns a playlist only when loading succeeds and it is fresh enough; otherwise it returns
     * null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged if the
     * loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	// Kept in the field so onStartCommand and onDestroy can mark this load cancelled from
    	// another thread.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
        		long before = System.currentTimeMillis();
        		
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.isFailed()) {
            		long age = before - loader.timestamp;
            		// A non-positive limit accepts any age; otherwise the age must lie between 0
            		// and the limit. For example, with the load starting at 10,000 ms, a timestamp
            		// of 4,000 and a limit of 5,000, the age is 6,000, so 6,000 - 5,000 > 0 and
            		// the result is STALE. A timestamp later than the start gives a negative age
            		// and is also STALE.
            		if (maxAgeMillisecs <= 0 || (age >= 0 && age - maxAgeMillisecs <= 0)) {
            			playlist = loader.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			// AudioService hears about the playlist here, before onHandleIntent stores
            			// it as current and broadcasts.
            			AudioService.onPlaylistLoaded(playlist);
            		} else {
            			setStatus(PlaylistStatus.STALE);
            		}
        		}
    		} catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
		return playlist;
    }
    
    /**
     * Reads the value setStatus writes; a stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = ctx.getSharedPreferences("com.evriren.bestapp.Audio51850.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(Audio51850_PlaylistManager.SP_STATUS_KEY)) {
			value = PlaylistStatus.valueOf(
					sp.getString(Audio51850_PlaylistManager.SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return value;
    }
    
	public static String getPrefix() {
		return "com.evriren.bestapp.Audio51850.PlaylistManager.";
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    private void savePlaylist(Playlist playlistParam, String filename) {
    	Playlist playlist = playlistParam;
    	
    	// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
    	// plus an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				// The SAVED broadcast goes out only after the status has been stored, so a
				// receiver that calls readStatus sees SAVED.
				broadcastManager.sendBroadcast(resultIntent);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
    }
    
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus ps = readStatus(ctx);
    	return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus ps = readStatus(ctx);
    	return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
        
    /**
     * commit writes synchronously, so a status is visible to readStatus as soon as this returns;
     * the preferences file name must match the one in readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	SharedPreferences sp = getSharedPreferences("com.evriren.bestapp.Audio51850.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
	    	SharedPreferences.Editor editor = sp.edit();
	    	if (editor != null) {
	    		editor.putString(SP_STATUS_KEY, newStatus.name());
	    		editor.commit();
	    	}
    	}
    }

    private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind from the current status name, so callers set the status
		// before calling this.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is in the middle of a save is left alone, and only running or pending work
		// is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
    	if (workIntent != null) {
	        final String action = workIntent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
				// Stored before any work begins, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				Intent resultIntent = null;

				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default to 24 hours
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Once onStartCommand sets cancelled, it stays true for the rest of this
					// service instance and turns later loads into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left behind, for example STALE
						// or NOT_FOUND, which tells the receiver why nothing was loaded.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
	        } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// With no current playlist, the expand fails at once with ERROR_EXPANDING and an
				// error broadcast that carries neither a filename nor an id.
				Playlist origPlaylist = Audio51850_PlaylistManager.getCurrentPlaylist();
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
		            Resources res = null;
		        	String[] filenames = null;
		        	String[] titles = null;
		        	String[] descriptions = null;
		        	String[] trackTypeNames = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
		        	boolean saveToFile = false;
		        	
					filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveToFile = ("".equals(filename) == false && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						res = getResources();

						if (res != null) {	
							{
								// The builder takes the original id and name, and the remaining
								// metadata is copied below, so only the track list changes.
								expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
								if (expander != null) {
									// All four resource ids must be supplied, because the default
									// 0 is not a valid resource id and getStringArray throws
									// Resources.NotFoundException for it.
									filenames = res.getStringArray((int)filesResId);
									titles = res.getStringArray((int)titlesResId);
									descriptions = res.getStringArray((int)descriptionsResId);
									trackTypeNames = res.getStringArray((int)trackTypesResId);

									expander.description = origPlaylist.description;
									expander.category = origPlaylist.category;
									expander.author = origPlaylist.author;
									expander.image = origPlaylist.image;
									
									playlist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
								}
							}
						}
					}
					
					// Cancellation is checked before success, so a playlist built while cancel was
					// requested is discarded rather than stored.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the original playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(origPlaylist);
						
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						
						// When saving follows, savePlaylist replaces EXPANDED with SAVING and then
						// SAVED or ERROR_SAVING, so the stored status reflects the save.
						if (saveToFile) {
					        savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, whether it came from the last load, the last
				// expand or setCurrentPlaylist.
				savePlaylist(Audio51850_PlaylistManager.getCurrentPlaylist(), workIntent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
    	}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is acted on here, on the main thread, because the worker handles intents in
			// order and would reach this one only after the current job had finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued as usual; onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
