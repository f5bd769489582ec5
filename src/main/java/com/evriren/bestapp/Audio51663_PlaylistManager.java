/*
 * Runs playlist loading, expanding and saving as queued background jobs, one intent at a time, and
 * reports each outcome through local broadcasts. Each job sets a status that is held in a field
 * and also persisted to shared preferences, so the static status helpers can be read from other
 * components without a service instance. A successful load or expansion becomes the static current
 * playlist, which EXPAND and SAVE then work on, so a LOAD or a setCurrentPlaylist call must come
 * first. A CANCEL intent is acted on in onStartCommand by flagging and cancelling the active
 * loader or builder, and the worker checks for this after its step finishes.
 */
package com.evriren.bestapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51663_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances and by the static accessors; replaced after a successful load or
   * expansion and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; each load or save replaces it with a new loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder for the current EXPAND job, kept so a cancel request or onDestroy can stop it.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the last status; setStatus also persists it, and error broadcasts report
   * this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // Set to true once the client has asked the service to cancel (see onStartCommand).
  private volatile boolean cancelled;

  public Audio51663_PlaylistManager()
  {
    super("Audio51663_PlaylistManager");
  }

  /**
   * Builds a LOAD request for the given file with a max age of 0, which disables the freshness
   * check in loadPlaylist, so a playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.evriren.bestapp.Audio51663.PlaylistManager.action.LOAD", null, paramContext, Audio51663_PlaylistManager.class);
    localIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file was
   * stale, missing or unreadable. A cancelled or failed load returns null without changing the
   * status; the other null cases set STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Age is now minus the saved timestamp; for example, now 10,000, timestamp 4,000 and max
          // age 5,000 give an age of 6,000, which exceeds the limit and yields STALE.
          long l2 = l1 - this.loader.timestamp;
          // A positive max age rejects playlists older than it (or dated in the future).
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Listeners are told before the caller sets the current playlist and broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any context in the app without the
   * service running; returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.evriren.bestapp.Audio51663.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.evriren.bestapp.Audio51663.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
    // broadcast.
    if (paramPlaylist != null && paramString != null && !"".equals(paramString)){
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try{
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
        playlistSaved.addCategory("android.intent.category.DEFAULT");
        playlistSaved.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", paramString);
        broadcaster.sendBroadcast(playlistSaved);
        return;
      }
      catch (IOException localIOException) {
        // An IOException falls through to the ERROR_SAVING status and error broadcast after the if
        // block.
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Updates the in-memory status and persists its enum name with a synchronous commit, so
   * getStatus and the isX helpers see the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.evriren.bestapp.Audio51663.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Sends an ERROR local broadcast carrying the current status name, so the status must be set
   * before calling; the file name and playlist id extras are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2){
    Intent error = new Intent();
    error.setAction(getActionPrefix() + "broadcast." + "ERROR");
    error.addCategory("android.intent.category.DEFAULT");
    error.putExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS", status.name());
    if(paramString1 != null){
      error.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", paramString1);
    }
    if(paramString2 != null){
      error.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcaster.sendBroadcast(error);
  }
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than a service field, so they reflect the last
   * job of any instance.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any job runs, since every result broadcast goes through it.
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still running or pending is marked cancelled, except during SAVING, so an
    // in-progress save is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, one queued intent at a time; the action string selects LOAD,
    // EXPAND or SAVE, and CANCEL reaches here only as a no-op.
    if (intent != null) {
      final String action = intent.getAction();
      Object localObject = null;

      if ((getActionPrefix() + "action." + "LOAD").equals(action)){
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
        // When the extra is absent the max age defaults to 86,400,000 ms, one day;
        // createLoadIntent always passes 0 instead.
        long ttlInMilisecs = intent.getLongExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          playlist = loadPlaylist(fileName, ttlInMilisecs);
          // The flag is set from onStartCommand while the load runs, so it is checked only after
          // loadPlaylist returns.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else {
            // Even without the flag, a loader or builder marked cancelled turns the result into
            // CANCELLED_LOADING.
            if (((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))){
              if(playlist != null){
                if (playlist != null){
                  Intent playlistLoaded = new Intent();
                  playlistLoaded.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
                  playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  playlistLoaded.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", fileName);
                  playlistLoaded.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID",
                          playlist.id);
                  broadcaster.sendBroadcast(playlistLoaded);
                }
              }
              else {
                // Null here means stale, missing, unreadable or failed; the status extra tells
                // receivers which, except for a cancelled or failed load, where it still reads
                // LOADING.
                Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoaded.putExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoaded.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",fileName);
                broadcaster.sendBroadcast(playlistNotLoaded);
              }
            }
            else{
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(fileName, null);
            }
          }
        }
      }
      else if ((getActionPrefix() + "action." + "EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        String expPlaylistId = null;
        Playlist playlistToExpand = currentPlaylist;
        boolean saveAfterExpanding;
        if (playlistToExpand != null){
          expPlaylistId = playlistToExpand.id;
          // Each id names a string array resource, and the four arrays are passed together to
          // addTracks; a missing extra yields 0.
          int playlistFilesResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", 0);
          int playlistTitlesResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", 0);
          int playlistDescriptionsResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int playlistTypesResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");

          // True when a save was requested and the name is not empty; a null name also passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (this.cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if (playlistToExpand != null){
            android.content.res.Resources res = getResources();
            if (res != null){
              this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
              if(expander != null) {
                String[] files = res.getStringArray(playlistFilesResId);
                String[] titles = res.getStringArray(playlistTitlesResId);
                String[] descriptions = res.getStringArray(playlistDescriptionsResId);
                String[] types = res.getStringArray(playlistTypesResId);
                // The new playlist takes the id and name through the constructor and copies the
                // remaining metadata, so only the tracks differ.
                this.expander.description = playlistToExpand.description;
                this.expander.category = playlistToExpand.category;
                this.expander.author = playlistToExpand.author;
                this.expander.image = playlistToExpand.image;
                localObject = this.expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          // Cancellation through the builder takes precedence over any result it returned.
          if ((this.expander != null) && (this.expander.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expPlaylistId);
          }
          else {
            if (localObject != null){
              setStatus(PlaylistStatus.EXPANDED);
              // The listener receives the playlist as it was before expansion; the current
              // playlist is replaced with the built one just below.
              AudioService.onPlaylistExpanded(playlistToExpand);
              Playlist expandedPlaylist = (Playlist)localObject;
              if (expandedPlaylist != null){
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcaster.sendBroadcast(expandedIntent);
              }
              if(saveAfterExpanding){
                // Saving runs on the same worker thread right after the EXPANDED broadcast, moving
                // the status on to SAVING and then SAVED or ERROR_SAVING.
                savePlaylist((Playlist)localObject, fileName);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, expPlaylistId);
            }
          }
        } else {
          // With no current playlist to expand, the id is still null, so the error broadcast
          // carries neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, expPlaylistId);
        }
      } else if ((getActionPrefix() + "action." + "SAVE").equals(action)){
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current, which is null until a load, expansion or
        // setCurrentPlaylist has happened; a null playlist gives ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME"));
      } else if ((getActionPrefix() + "action." + "CANCEL").equals(action)){
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread before the intent is queued, so a cancel can reach a job the worker
    // is still running; the intent still goes through super and is later ignored by
    // onHandleIntent.
    if ((paramIntent != null) && ((getActionPrefix() + "action." + "CANCEL").equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service also runs onDestroy, which cancels the loader and builder again if
      // they are still active.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
