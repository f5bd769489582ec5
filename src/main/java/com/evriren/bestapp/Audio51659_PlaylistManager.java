/*
 * Runs playlist work on a background worker thread: loading a saved playlist file, expanding the
 * current playlist with tracks drawn from string-array resources, and saving it back to a file,
 * each chosen by the action of a queued intent. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static status helpers can report progress from any
 * context without a service instance. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. The static currentPlaylist passes the playlist between
 * steps: a successful load or expansion sets it, and expansion and saving read it. A CANCEL intent
 * is acted on in onStartCommand, before it reaches the queue.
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

public class Audio51659_PlaylistManager extends IntentService {
   /**
    * Static, so it is shared by every instance and outlives a single run of the service, which
    * stops itself once its queue is empty.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set in onStartCommand on the main thread and read on the worker thread, hence volatile; once
    * true, every later LOAD with a filename and every EXPAND with a current playlist in this
    * instance ends as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Kept in fields, like the loader below, so onStartCommand and onDestroy can reach the work in
    * progress and cancel it.
    */
   private volatile Playlist.PlaylistBuilder expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * In-memory copy of the last status; broadcastError reads this rather than the preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio51659_PlaylistManager() {
      super("Audio51659_PlaylistManager");
   }

   /**
    * The max age of 0 turns the age check in loadPlaylist off, so a playlist of any age is
    * accepted; a LOAD intent without this extra gets a one-day limit instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.evriren.bestapp.Audio51659.PlaylistManager.action.LOAD", null, context, Audio51659_PlaylistManager.class);
      intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist, or null when the loader is cancelled or failed, the file is stale, or
    * reading throws. Only the stale and exception paths set a status here; after a cancelled or
    * failed load the status stays LOADING, as the caller left it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      PlaylistStatus failureStatus;
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               return playlist;
            }

            // A positive max age rejects playlists saved too long ago or in the future
            long age = now - this.loader.timestamp;
            // With a limit of 86400000, a file stamped 1000 and read at now 5000 has age 4000 and
            // passes; one stamped 6000 has age -1000 and is rejected as STALE.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Reached only from the two catch blocks, since the other paths leave the try with a
         // return.
         this.setStatus(failureStatus);
      }

      return playlist;
   }

   /**
    * Reads the status last committed by setStatus, which is how callers outside the service see
    * progress. With nothing stored it gives UNKNOWN; a stored string that names no constant makes
    * valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.evriren.bestapp.Audio51659.PlaylistManager", 0);
      if(preferences != null && preferences.contains("STATUS")) {
         savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return savedStatus;
   }

   /**
    * Common start of every action and broadcast name this class uses.
    */
   public static String getActionPrefix() {
      return "com.evriren.bestapp.Audio51659.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist to the named file and announces PLAYLIST_SAVED. A null playlist, a null
    * or empty filename, or an IOException while writing ends in ERROR_SAVING and an ERROR
    * broadcast, carrying the filename when there is one.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean valid = false;
      if(playlist != null) {
         if(filename != null) {
            if(!"".equals(filename)) {
               valid = true;
            }
         }
      }

      if(valid) {
         this.setStatus(PlaylistStatus.SAVING);
         // The SAVING status set just before keeps onDestroy from cancelling this loader while it
         // writes.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Updates the field first, then stores the name with commit, which blocks until written, so a
    * readStatus right after sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.evriren.bestapp.Audio51659.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The STATUS extra comes from the field, so setStatus must run first to give receivers the
    * reason; filename and playlist id are added only when not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * These helpers read the persisted status, so they answer even when no instance of the service
    * exists.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      boolean result = true;
      PlaylistStatus savedStatus = readStatus(wrapper);
      if(savedStatus != PlaylistStatus.LOADING && savedStatus != PlaylistStatus.EXPANDING) {
         result = false;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      boolean result = true;
      PlaylistStatus savedStatus = readStatus(wrapper);
      if(savedStatus != PlaylistStatus.SAVING && savedStatus != PlaylistStatus.EXPANDING) {
         result = false;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast in this class, results and errors alike, goes through this manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save is left to finish; a pending or running load is marked CANCELLED by setting its
      // state, and a pending or running expander is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.evriren.bestapp.Audio51659.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before validation, so a request without a filename still passes
            // through LOADING on its way to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
            // The one-day default, in milliseconds, applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            long defaultMaxAge = intent.getLongExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist loadedPlaylist = this.loadPlaylist(filename, defaultMaxAge);
               // The result counts only if nothing was cancelled: not the service, not the loader,
               // and not an expander left from an earlier EXPAND in this instance.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loadedPlaylist != null) {
                     if(loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist finds the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  } else {
                     // Sent for stale, missing, unreadable or failed loads; the STATUS extra tells
                     // which, and reads LOADING when the loader itself failed.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     broadcastIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS", this.status.name());
                     broadcastIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.evriren.bestapp.Audio51659.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A LOAD, an earlier EXPAND or setCurrentPlaylist must have set this first; otherwise
            // the request ends in ERROR_EXPANDING with no id.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist != null) {
               String playlistId = sourcePlaylist.id;

               // Each id names a string-array resource; the four arrays supply files, titles,
               // descriptions and track types to addTracks.
               int filesResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null filename passes this test too; if saving is then requested, savePlaylist
               // rejects it and reports ERROR_SAVING.
               if(!"".equals(filename)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expandedPlaylist;
               // Checked once before building; a cancel that arrives during addTracks is seen
               // through the expander's own flag below.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylist.id);
                  expandedPlaylist = null;
                  return;
               } else if(sourcePlaylist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder keeps the source id and name, copies author, description,
                     // category and image, then appends the resource tracks.
                     this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.author = sourcePlaylist.author;
                        this.expander.description = sourcePlaylist.description;
                        this.expander.category = sourcePlaylist.category;
                        this.expander.image = sourcePlaylist.image;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               // A cancelled builder wins over any playlist it returned.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else {
                  if(expandedPlaylist != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(sourcePlaylist);
                     if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Replacing the shared playlist means a later SAVE writes the expanded
                        // version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                     }

                     if(saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.evriren.bestapp.Audio51659.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the shared playlist, which may be null; savePlaylist then reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME");
            this.savePlaylist(currentPlaylist, filename);
         } else if("com.evriren.bestapp.Audio51659.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
      // work the worker thread is already doing.
      if(intent != null && "com.evriren.bestapp.Audio51659.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // After stopSelf, onDestroy cancels a still pending or running expander, and a loader
         // unless a save is in progress.
         this.stopSelf();
      }

      // The CANCEL intent is still queued through super, where onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
