/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each step by persisting a status name in private shared preferences and by sending
 * local broadcasts. A load keeps its result in the static loadedPlaylist, an expand rebuilds that
 * playlist from four string-array resources and may save it, and a save writes it back. Cancel
 * requests act in onStartCommand on the main thread through the volatile fields, and static
 * helpers let other components read the persisted status.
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

public class Audio51714_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance; it is set after a successful load or expand
     * and read back by later expand and save intents.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * In-memory copy of the last value written by setStatus; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the current request are kept in fields rather than locals so
     * onStartCommand and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so once true every later load or
     * expand on this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    
    public static final String ACTION_LOAD = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
           "com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
           "com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.ERROR";
    
    /** preferences holding the last published status */
    private static final String PREFS_NAME =
           "com.evriren.bestapp.Audio51714.PlaylistManager";
    
    /** parameters shared by many actions */
    private static final String EXTRA_FILENAME =
           "com.evriren.bestapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
           "com.evriren.bestapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
           "com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID";
    
    /** load parameters */
    private static final String EXTRA_MAX_AGE_MILLISECS =
           "com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DefaultMaxAge = 24 * 60 * 60 * 1000; // 24 hrs
    
    /** expand/save parameters	 */
    private static final String EXTRA_FILES_RES_ID =
           "com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
           "com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
           "com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
           "com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
           "com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Builds an intent for this service that loads the playlist from the given file,
     * with no limit on its age.
     */
    static Intent buildLoadIntent(Context context, String contentUri) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio51714_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, contentUri);
    	// The cast matters because getLongExtra returns its default for an int extra, so an uncast
    	// 0 would become the 24-hour limit; 0 disables the age check in loadPlaylist.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return intent;
    }
    
    public Audio51714_PlaylistManager() {
        super("Audio51714_PlaylistManager");
    }

    /** @return the playlist if it is loaded. Null if not found or not loaded yet. */
    private Playlist loadPlaylist(String contentUri, long maxAgeMillis) {
    	Playlist result = null;
    	// Stored in the field so a cancel arriving on the main thread can mark this load cancelled
    	// while load() runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    	   try {
    		   long now = System.currentTimeMillis(); 	
    		   loader.load(this, contentUri);
    		   // When the loader reports cancel or failure, no status is set here, so the caller
    		   // gets null with the status still LOADING.
    		   if (!loader.isCancelled() && !loader.isFailed()) {
    			   // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
    			   // now, age exceeds the limit and the status becomes STALE; a negative age
    			   // (timestamp after now) is stale too, and maxAgeMillis 0 skips the test.
    			   long age = now - loader.timestamp;
    			   if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    				   // A stale playlist is not returned, so the caller broadcasts NOT_LOADED
    				   // carrying STALE.
    				   setStatus(PlaylistStatus.STALE);
    			   }
    			   else {
    				   result = loader.getPlaylist(this);
    				   
				       setStatus(PlaylistStatus.FRESH);
					   
				       AudioService.onPlaylistLoaded(result); // notify player 
    			   }

    		   }
        } catch (FileNotFoundException e) {
     	   setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
     	   e.printStackTrace();
     	   setStatus(PlaylistStatus.ERROR_LOADING);
        }
    	}
    	return result;
    }        	
    
    
    /**
     * Reads the persisted status rather than the field, so any context can query it; it returns
     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
     * name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
       PlaylistStatus result = PlaylistStatus.UNKNOWN;
       SharedPreferences editorPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
       if (editorPrefs != null && editorPrefs.contains("STATUS")) {
    	   result = PlaylistStatus.valueOf(editorPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
       }
       return result;
    }

	/**
	 * @return the name prefix used by PlaylistManager.
	 */
	public static String getPrefsName() {
	   return "com.evriren.bestapp.Audio51714.PlaylistManager.";
	}
	
    static void setLoadedPlaylist(Playlist value) {
    	loadedPlaylist = value;
    }

	private void savePlaylist(Playlist playlist, String contentUri) {
		// A null playlist, or a null or empty uri, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && contentUri != null && !"".equals(contentUri)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field's loader; since status is already SAVING, onDestroy leaves this
			// loader to finish rather than marking it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	       try {
				loader.save(this, contentUri);
	       	   setStatus(PlaylistStatus.SAVED);
	       	   Intent recvIntent = new Intent();
	       	   recvIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	       	   recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       	   recvIntent.putExtra(EXTRA_FILENAME, contentUri);
			   broadcastManager.sendBroadcast(recvIntent);
	       	   return;	       	
			} catch (IOException e) {
	        	e.printStackTrace();
			}
		}
  	   setStatus(PlaylistStatus.ERROR_SAVING);
  	   broadcastError(contentUri, null);
	}

	/**
	 * Updates the field first, then commits synchronously so a readStatus call elsewhere sees the
	 * new value once this returns; the blocking write happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
        SharedPreferences editorPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (editorPrefs != null) {
        	SharedPreferences.Editor editor = editorPrefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", value.name());
	            editor.commit();
        	}
        }
	}

	/**
	 * Carries the current status name so a receiver can tell which step failed; the uri and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String contentUri, String playlistId) {
   	   Intent recvIntent = new Intent();
   	   recvIntent.setAction(BROADCAST_ERROR);
   	   recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
   	   recvIntent.putExtra(EXTRA_STATUS, status.name());
   	   if (contentUri != null) {
   		   recvIntent.putExtra(EXTRA_FILENAME, contentUri);
   	   }
   	   if (playlistId != null) {
   		   recvIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   	   }
	   broadcastManager.sendBroadcast(recvIntent);
	}
	
	static Playlist getLoadedPlaylist() {
	    return loadedPlaylist;
	}
	
	/**
	 * These checks read the persisted status, which onDestroy does not reset, so a value such as
	 * EXPANDING stays until the next setStatus call.
	 */
	static boolean isExpanding(ContextWrapper context) {
	   return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	   PlaylistStatus _status = readStatus(context);
	   return (_status == PlaylistStatus.LOADING ||  _status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	   PlaylistStatus _status = readStatus(context);
	   return (_status == PlaylistStatus.SAVING ||  _status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is left alone; otherwise a
		// pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
		   if (loader != null) {
			   if (loader.isPending() || loader.isRunning()) {
				   loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			   }
		   }
		}
		if (expander != null) {
		   if (expander.isPending() || expander.isRunning()) {
			   expander.cancel();
		   }
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time; cancel intents are acted on earlier,
	 * in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
           // LOADING is persisted before the uri is checked, so readers may see it even for a
           // request that fails at once.
           setStatus(PlaylistStatus.LOADING);
           final String contentUri = intent.getStringExtra(EXTRA_FILENAME);
           final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DefaultMaxAge);
           if (contentUri == null || "".equals(contentUri)) {
        	   setStatus(PlaylistStatus.ERROR_LOADING);
        	   broadcastError(contentUri, null);
        	   return;
           }
        	   
           Playlist result = loadPlaylist(contentUri, maxAgeMillis);
           // playlist loaded synchronously
           if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) { 
        	   if (result != null && result != null) {        						
       		      Intent recvIntent = new Intent();
       		      recvIntent.setAction(BROADCAST_PLAYLIST_LOADED);
       		      recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
       		      // Stored before the broadcast so a receiver calling getLoadedPlaylist gets the
       		      // new playlist.
       		      setLoadedPlaylist(result);
       		      recvIntent.putExtra(EXTRA_FILENAME, contentUri);
       		      recvIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				  broadcastManager.sendBroadcast(recvIntent);
        	   }
        	   else {
          	      Intent recvIntent = new Intent();
        	      recvIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	      recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	      // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        	      // when the loader reported failure.
        	      recvIntent.putExtra(EXTRA_STATUS, status.name());
        	      recvIntent.putExtra(EXTRA_FILENAME, contentUri);
				  broadcastManager.sendBroadcast(recvIntent);
        	   }
           }
           else {
        	   setStatus(PlaylistStatus.CANCELLED_LOADING);
    		   broadcastError(contentUri, null);
           }
        }
        else if (ACTION_EXPAND.equals(action)) {
           setStatus(PlaylistStatus.EXPANDING);
           // Expanding works on the static loadedPlaylist; without an earlier load or expand it
           // ends in ERROR_EXPANDING with no ids.
           Playlist playlist = getLoadedPlaylist();
           if (playlist != null) {
              String playlistId = playlist.id;
        	  // Each of the four id extras must name a string-array resource; a missing one reads
        	  // as 0, which getStringArray cannot resolve.
        	  final int resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	  final int resourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	  final int resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	  final int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	  final String contentUri = intent.getStringExtra(EXTRA_FILENAME);
        	  // Only an empty uri turns saving off; a null uri with the flag set still reaches
        	  // savePlaylist, which then reports ERROR_SAVING.
        	  final boolean saveAfterExpanding = "".equals(contentUri) ? false : 
        		                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	  Playlist result = null;
        	  if (cancelled) {
        		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		  broadcastError(null, playlist.id);
        		  return;
        	  }
        	  else if (playlist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                	  // The builder keeps the loaded playlist's id and name and copies its
                	  // description, source, author and image before the resource tracks are
                	  // added.
                	  this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                	  if (this.expander != null) {
                	     String[] newFiles = resources.getStringArray(resourceIdFiles);
                	     String[] newTitles = resources.getStringArray(resourceIdTitles);
                	     String[] newDescriptions = resources.getStringArray(resourceIdDescriptions);
                	     String[] newTrackTypes = resources.getStringArray(resourceIdTrackTypes);
                	     expander.description = playlist.description;
                	     expander.source = playlist.source;
                	     expander.author = playlist.author;
                	     expander.image = playlist.image;
                         result = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
                        		                        .build();
                	  }
                  }
                 
        	  }
              // A builder cancelled from the main thread turns even a built result into
              // CANCELLED_EXPANDING; otherwise a null result gives ERROR_EXPANDING.
              if (this.expander == null || !this.expander.isCancelled()) {
            	  if (result != null) {
            		 setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(playlist); // notify player
            		 
			   		 if (result != null) {
			   		    Intent recvIntent = new Intent();
			   		    recvIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			   		    recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
			   		    setLoadedPlaylist(result);
						recvIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(recvIntent);
            		 }
            		 if (saveAfterExpanding) {
            			// Runs after the expanded broadcast and sends its own SAVED or error
            			// broadcast.
            			savePlaylist(result, contentUri);
            		 }
            	  }
            	  else {
                	  setStatus(PlaylistStatus.ERROR_EXPANDING);
  		              broadcastError(null, playlistId);
            	  }
              }
              else {
            	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  		          broadcastError(null, playlistId);
              }        	  
           }
           else {
      		   setStatus(PlaylistStatus.ERROR_EXPANDING);
		       broadcastError(null, null);
           }
        }
        else if (ACTION_SAVE.equals(action)) {
           setStatus(PlaylistStatus.SAVING);
           Playlist playlist = getLoadedPlaylist();
           final String contentUri = intent.getStringExtra(EXTRA_FILENAME);
           savePlaylist(playlist, contentUri);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here: the cancel was applied in onStartCommand before this intent was
            // queued.
            return;
        }
	}
	
	}
	
	/**
	 * Runs on the main thread before the intent joins the queue, so a cancel reaches the loader
	 * and builder even while the worker is busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancel = false;
		if (intent != null) {
	        final String action = intent.getAction();
        	cancel = ACTION_CANCEL.equals(action);
	        if (cancel) {
	        	// The flag stops requests not yet started; marking the loader and builder reaches
	        	// work already in progress.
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
		return super.onStartCommand(intent, flags, startId);
	}
}
