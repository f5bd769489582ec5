/*
 * Screens drive playback either through start intents, which onStartCommand maps to play, pause,
 * stop, next and previous, or through the bound methods. A deferred play may name a playlist the
 * service does not hold; it then uses the static loadedPlaylist, or asks the manager to load it
 * and retries once on its PLAYLIST_LOADED broadcast. playTrack builds a fresh MediaPlayer and
 * prepares it asynchronously. onPrepared starts playback, and onCompletion advances or stops.
 * Every state change goes through setState, which also copies it into the held playlist.
 */
package com.evriren.bestapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the screens hand it, one track at a time with a MediaPlayer: asset tracks
 * from the asset file (folder + "/" + uri), remote files and streams by URL. At a track's end it
 * moves on by the playlist's repeat and shuffle modes. Every change of state, position, track or
 * now-playing text goes out as a local broadcast. While a track plays it is a foreground service
 * whose notification reopens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing covers the gap between prepareAsync and onPrepared. setState broadcasts each value
     * by its name().
     */
    public enum PlaybackState
    {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    /**
     * Actions, extras and broadcasts are plain strings built from these prefixes, so senders and
     * receivers must use the same full names.
     */
    private static final String ACTION_PREFIX = "com.evriren.bestapp.audio.action.";
    private static final String EXTRA_PREFIX = "com.evriren.bestapp.extra.";
    private static final String BROADCAST_PREFIX = "com.evriren.bestapp.broadcast.";
    private static final String CHANNEL_ID = "playback";
    /**
     * The same id is used for every startForeground call, so each new track updates the one
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a playlist manager loaded last; deferred plays pick it up by its id. */
    private static volatile Playlist loadedPlaylist;

    /** The track index that setPlaylist starts from when auto start is on. */
    public int startIndex;
    /**
     * Read only in setPlaylist, so it must be set before the playlist is handed over to have any
     * effect.
     */
    private boolean autoStart;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release. It guards getDuration, getPosition and
     * seekTo, so they never query a player that is still preparing or already released.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    /**
     * The single pending wait for a PLAYLIST_LOADED broadcast. While it is non-null, a second
     * deferred play does not register another one, and onDestroy unregisters it.
     */
    private BroadcastReceiver loadReceiver;

    /** Called by the playlist managers, off the main thread, with a playlist they loaded. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Called by the playlist managers with the playlist an expansion replaced: a loaded copy of it
     * is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        Playlist loaded = loadedPlaylist;
        // Only a loaded copy of the same playlist is dropped; a different loaded playlist is kept.
        if (loaded != null && loaded.isSamePlaylist(playlist))
        {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so nothing may broadcast before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent can be null; then the action is null, no branch matches, and the call does
        // nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            play(intent);
        }
        else if (getPauseAction().equals(action))
        {
            // Pause is ignored unless the state is Playing, so a track that is still Preparing is
            // not paused and player is non-null here.
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action))
        {
            // A track is played only when advance reports a move; otherwise the current track is
            // left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (getPreviousAction().equals(action))
        {
            if (playlist != null && playlist.size() > 0)
            {
                // This runs only on a non-empty playlist, and the track that previous leaves
                // current is played from its start.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when paused on that track. A deferred play
     * names its playlist by PLAYLIST_ID: when the service holds another one it takes the one its
     * manager loaded, first having it loaded through PLAYLIST_LOAD_INTENT if need be.
     */
    private void play(final Intent intent)
    {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAYLIST_ID is resolved only when the service does not already hold that playlist;
        // otherwise the held one is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            Playlist loaded = loadedPlaylist;
            // The manager has not loaded it yet, so ask for a load and retry on its broadcast;
            // this call plays nothing.
            if (loaded == null || !playlistId.equals(loaded.id))
            {
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
                // Without the load intent or the manager prefix, or with a wait already pending,
                // the request is dropped.
                if (load != null && prefix != null && loadReceiver == null)
                {
                    loadReceiver = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context context, Intent loadedIntent)
                        {
                            // It unregisters itself first, so it fires at most once.
                            broadcastManager.unregisterReceiver(this);
                            loadReceiver = null;
                            Playlist loaded = loadedPlaylist;
                            // The broadcast may announce another playlist. For example, if the
                            // wait is for A and B loads, nothing plays and the request is dropped.
                            if (loaded != null && loaded.id != null
                                    && loaded.id.equals(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID")))
                            {
                                // On the retry loadedPlaylist matches the id, so play reaches
                                // setPlaylist and goes on to the track.
                                play(intent);
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
                    // IntentFilter.match needs each category of the intent to be in the filter, so
                    // this lets the filter accept broadcasts that carry CATEGORY_DEFAULT.
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.registerReceiver(loadReceiver, filter);
                    try
                    {
                        load.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // A canceled intent will never bring the broadcast, so the wait is removed
                        // at once and a later play can register again.
                        broadcastManager.unregisterReceiver(loadReceiver);
                        loadReceiver = null;
                    }
                }
                return;
            }
            setPlaylist(loaded);
        }
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        // A missing extra reads as -1. Any index that isValidIndex rejects plays the first track
        // instead.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index))
        {
            index = 0;
        }
        // This is an identity check: it resumes only when the paused item is the very object at
        // that index. Any other case restarts through playTrack.
        if (state == PlaybackState.Paused && playlist.getItem(index) == currentItem)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            playTrack(index);
        }
    }

    private void playTrack(int index)
    {
        // The old player is released first, so only one MediaPlayer exists at a time and prepared
        // is reset.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String path = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder))
                {
                    // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                    // empty folder opens the uri as it is.
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(currentItem.uri);
            }
            // This returns at once; playback starts later in onPrepared.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // fail stops the service and broadcasts ERROR. TRACK_CHANGED is not sent and the
            // service does not go foreground.
            fail(currentItem.title + ": " + e.getMessage());
            return;
        }
        // The order is TRACK_CHANGED, then STATE_CHANGED Preparing, then the new title, then the
        // foreground notification.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification()
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not make a second one, so this can run
            // for every track.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id is used as the class name of the screen to reopen; playTrack only runs
        // with a playlist set.
        Intent screen = new Intent().setClassName(this, playlist.id);
        screen.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from a service. SINGLE_TOP reuses the screen if
        // it is already on top.
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A matching existing PendingIntent gets this intent's extras instead of keeping stale
        // ones.
        PendingIntent open = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(open)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // prepared is set before start, so position and duration queries work as soon as Playing
        // is broadcast.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // advance with COMPLETED applies the playlist's repeat and shuffle modes. When it reports
        // no next track, stop removes the notification.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            playTrack(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(currentItem.title + ": error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private void fail(String message)
    {
        // Stopping first means listeners get STATE_CHANGED Stopped before ERROR.
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop()
    {
        release();
        currentItem = null;
        // The argument true also removes the notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // currentItem is null here, so listeners receive "" as the text.
        broadcastNowPlayingText();
    }

    private void release()
    {
        // This is cleared before the release, so the getters fall back to -1 and never touch a
        // released player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        release();
        if (loadReceiver != null)
        {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Screens that read the playlist itself see the same state as the broadcasts.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Every STATE_CHANGED from this service carries player type 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Hands over a screen's playlist; with auto start on, playback starts at startIndex. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // For example, with auto start on and startIndex 2, handing over a valid playlist plays
        // track 2 at once. With auto start off it only stores the playlist.
        if (autoStart && playlist != null && playlist.isValidIndex(startIndex))
        {
            playTrack(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    /** The track being played, paused or prepared; null when stopped. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** In ms; -1 while no track is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms; -1 while no track is prepared. */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms)
    {
        // A seek is ignored while preparing or stopped, and POSITION_CHANGED is sent only for a
        // seek that was passed to the player.
        if (prepared)
        {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public String getPlayAction()
    {
        // onStartCommand compares incoming actions against these getters, so start intents must
        // use the same strings.
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist these report OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped. No broadcast is sent either way.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming()
    {
        // This is true for every non-asset type, and false when stopped.
        return currentItem != null && !currentItem.isAsset();
    }

    /** Whether a track is prepared, so its duration, position and text are meaningful. */
    public boolean hasTrack()
    {
        // This is the same flag that guards the duration and position getters.
        return prepared;
    }

    /** The current track's title, or "" with no track. */
    public String getNowPlayingText()
    {
        // A track with a null title also gives "", so callers never receive null.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }
}
