/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and sends playback commands to a bound AudioService. The playlist is either built
 * at once from resource arrays or, when those resources say it is expandable, loaded, expanded and
 * saved by Audio51651_PlaylistManager. That manager returns its result through a static getter
 * plus a local broadcast handled by PlaylistManagerReceiver. The service binding and all three
 * receivers are set up in onStart and released in onStop, and each service event is ignored unless
 * the service holds a playlist that isSamePlaylist accepts as this activity's. Shuffle and repeat
 * modes live in a shared preferences file, and setting a ringtone first needs the write-settings
 * permission and then the storage permission.
 */
package com.evriren.bestapp;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evriren.bestapp.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * This activity lists the tracks of an audio playlist and controls their playback.
 */

public class Audio51651 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean releaseMode = true;

    /**
     * Helper functions.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the ringtone request stored in pendingRequestCode and pendingItemIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes do several jobs: onContextItemSelected picks one from the menu group, it
     * is stored in pendingRequestCode, passed to requestPermissions, and mapped back to a
     * RingtoneManager TYPE_* value in onRequestPermissionsResult and setRingtoneWithPermission.
     */
    private static final int PERMISSION_FILE_WRITE_RINGTONE = 1;
    private static final int PERMISSION_FILE_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_FILE_WRITE_ALARM = 3;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int swatchColor;

    /**
     * Last status text (song title).
     */
    private String statusText;

    /**
     * Null until serviceConnection delivers it, and set back to null in onDestroy; code that uses
     * it checks for null itself or goes through isPlayingCurrentPlaylist, which returns false
     * without a service.
     */
    private AudioService audioService;

    /** Receiver that will handle broadcasts from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Null while the cache service is not connected; the context menu download and delete actions
     * then fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /** Receiver that will receive broadcasts from the SetRingtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver that will receive broadcasts from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local (in-process) broadcast manager obtained in onCreate; onStart registers the three
     * receivers with it and onStop unregisters them, so onCreate must run before either.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache update task; onStop cancels it and clears the reference, so no result is applied after
     * the activity stops.
     */
    private CacheUpdateTask infoTask;
    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog and filled on
     * each show by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * ScrollView and onPrepareDialog scrolls back to it after a configuration change.
     */
    int infoScrollY;
    /**
     * The info* strings feed the track info dialog; a null or empty value hides that row's
     * heading, divider and text, and all of them are saved and restored with the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending, it is saved as
     * "GettingTrackInfo", and onPrepareDialog for dialog 3 reads it to choose which task to start.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching the track info; cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoLoadTask;

    /**
     * Last URL confirmed to return no metadata.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resources describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly; restored from the saved state and checked in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the audio service exist; cleared
     * once acted on in onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;

    /** Whether this activity is recreated after a configuration change. */
    private boolean configChanging;

    /** RecyclerView used to list the tracks, and its layout manager. */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item for the Refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the refresh progress should start once the Refresh menu item is available.
     */
    private boolean refreshAnimating;

    /**
     * Whether the playlist can be reloaded/regenerated.
     */
    private boolean needRefresh;

    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; it can be replaced by a playlist manager broadcast, or by the
     * service's own instance in onServiceConnected when isSamePlaylist accepts that one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * These views are looked up lazily; onStop sets seekBar and trackTitleView to null, so the
     * next access finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The app name's resource id for this instance.
     */
    int appNameId = -1;

    /**
     * Request code of a pending ringtone request.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index of a pending ringtone request.
     */
    private int pendingItemIndex = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /** Tint color for the Play, Pause and Track title controls. */
    private int primaryTint = 0xDFFFFFFF;

    /** Tint color for the shuffle and repeat indicators. */
    private int secondaryTint = 0xDFFFFFFF;

    /** Whether we've successfully bound to the audio service. */
    private boolean serviceBound = false;

    /** Whether binding to the audio service has been requested. */
    private boolean bindRequested = false;

    /**
     * Feature switches; each one gates both the item added in onCreateTrackContextMenu and its
     * handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /** Whether the current time text is hidden by the blinker. */
    private boolean currentTimeHidden = false;

    /**
     * Created on the main thread with the no-argument constructor, so runnables posted to it
     * (track info results and fallbacks) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index of the track to play automatically, or -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Audio service connection object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceReference yields the service; get() may
            // return null, and the code that follows checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            // After reconnecting to a paused service that holds this playlist, the blinking time
            // display is restarted so the paused state shows at once.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // Brings the two playlists into line. If the service holds a non-empty playlist that
            // isSamePlaylist accepts, the activity adopts that instance so both share one current
            // index and state. If the service holds nothing or an empty list, it is handed this
            // one. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter must show the adopted instance, otherwise row highlighting
                        // would follow the activity's old copy.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit "AutoPlayTrack" index from the launch intent wins over
                // autoPlayPending, and both are cleared so a later reconnect does not start
                // playback again.
                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn again here because applyToolbarTheme may have changed the
            // tints since they were last drawn; both modes are read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Stores the connected cache service and marks it bound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Gives the cache service the shared cache file name first and then asks it to load
            // and merge this activity's own cache file, in that order.
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audio51651_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A pending playlist loader does not outlive the cache connection.
            pendingLoader = null;
        }
    };

    /**
     * Toggles the visibility of the current time text.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The blinker can fire before the time view has been looked up, so the tick does
            // nothing until setCurrentTimeText has cached it.
            if (currentTimeView != null)
            {
                if (currentTimeHidden)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag follows each visibility change, so the next tick flips the view back.
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                // getPosition returns -1 when there is no position; in that case the label shows
                // "0:00" instead of a formatted time.
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // The runnable schedules itself again one second later only while the service is
                // playing, so the updates stop by themselves after a pause or stop;
                // refreshPlayerControls starts them again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio51651.this.progressRunnable, 1000);
            }
        }
    };

    /*
     * Receiver that will receive broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     * Player service receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the service's local broadcasts: playback state, seek position, now-playing
            // text, track changes and errors.
            String action = intent.getAction();
            // Events are dropped unless the service holds this activity's playlist, so playback of
            // another playlist does not move these controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // the service must always send a valid name.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the new title and the Pause button, stops the blink and
                    // resets progress to zero before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event that arrives after a
                        // restart finds it again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The title is cleared after a stop, but a "no track" message already
                        // shown is kept.
                        if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through refreshPlayerControls, which sets the seek bar
                        // maximum to the new duration and restarts the one-second progress
                        // updates.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused makes the current time blink; Preparing, Stopped and Playing reset
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // All rows are redrawn so that each row's playing or paused marker follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Moves the seek bar and time label to the position sent by the service;
                    // nothing happens while the seek bar is not cached.
                    int position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Applies the service's now-playing text to the title, replacing an empty one with
                // the "no track" text.
                String text = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    // While the service is stopped, incoming text is blanked unless the "no track"
                    // message is already shown, matching the Stopped branch above.
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evriren.bestapp.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; an ERROR broadcast without a message
                // changes nothing.
                String errMsg = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    /**
     * Receiver that will receive broadcasts from the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.evriren.bestapp.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receiver that will receive result broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be computed before the playlist field is replaced, because isSamePlaylist()
                // compares against that field. It is FALSE when there is no service. It is TRUE
                // when the service has no playlist or holds one that matches the old list.
                boolean wasPlayingCurrentPlaylist =
                    !(audioService == null ||
                      audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's shuffle and repeat modes are read before the playlist is replaced and
                // then written onto the loaded one, so saved modes in the playlist file do not
                // override the preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static current-playlist slot,
                // not through the broadcast intent.
                Playlist loadedPlaylist = Audio51651_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service hand-over runs before the adapter refresh, so the current index
                    // carried over from the service's playlist is already set when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes and index, is handed
                    // back to the manager to be saved.
                    savePlaylist();
                    // Only when the service was on this playlist (or had none) is it moved onto
                    // the new instance.
                    if (wasPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are updated for the new playlist, and the blink restarts if the
                    // service is paused on it.
                    refreshPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager had no saved playlist to return, so a new one is expanded from the
                // track resources; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                requestPlaylistExpand();
            }
            else if ("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here (the expand
                // request asked the manager to save) and the refresh progress stops even when no
                // playlist came back.
                boolean wasPlayingCurrentPlaylist =
                    !(audioService == null ||
                      audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio51651_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast carries a PlaylistStatus name; PLAYLIST_SAVED needs no
                // handling.
                String statusName = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if the status extra names no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only the refresh progress started by an expand request needs stopping;
                        // save and load errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if the
     * service is playing an equivalent playlist.
     *
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is done without a service or a new playlist; with no service playlist the new
        // one is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                // The callers assign the new playlist to the playlist field before calling, so
                // this compares the service's old list with the new one; if matches() accepts it,
                // the index search below is skipped.
                if (oldPlaylist.matches((Object) playlist) == false)
                {
                    // A service playlist that is a different playlist altogether is left in place
                    // and the new one is not handed over.
                    if (oldPlaylist.isSamePlaylist(newPlaylist) == false)
                        return;
                    // The old current index is kept only if the item at that index is still the
                    // service's current item; otherwise the service's current item is searched for
                    // in the new list.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Searched by item first and then by URI. Example: the service plays
                            // "b.mp3" at index 3 of the old list, and the new list has it at index
                            // 5, so 5 becomes current.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // -1 or an index beyond the new list leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the service's playback state lets the new list's rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The write-settings screen returns no useful result code, so the permission is checked
        // again here.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // This result carries no info; just check whether the setting was enabled.
            if (canWriteSettings())
            {
                // A stored ringtone request goes on to the storage permission step; a refused
                // setting discards it.
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Other request codes go to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands the whole playlist to the service and asks for the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise only the current index in the list moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL is passed as the reason for advancing, because the user pressed Next.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Each press toggles between sequential and shuffle and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean sendAnalytics = false;
        Intent intent;
        // The item id carries the track index and the group id selects the action.
        // onCreateTrackContextMenu adds items this way.
        int index = item.getItemId();
        // An item without a track index is not one of this activity's track items.
        if (index == -1)
            return super.onContextItemSelected(item);
        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share and 6 info (these five added by
        // onCreateTrackContextMenu), plus 11 to 19 for download, playback and cache actions; any
        // other group goes to the superclass.
        int group = item.getGroupId();
        switch (group)
        {
            // Setting a sound needs the write-settings permission first and then the storage
            // permission, so the request is routed through whichever step is still missing.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_FILE_WRITE_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_FILE_WRITE_RINGTONE, index);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_FILE_WRITE_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_FILE_WRITE_NOTIFICATION, index);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_FILE_WRITE_ALARM, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_FILE_WRITE_ALARM, index);
                }
                break;
            case 4:
                // Shares the item's "listening to" text as plain text; an item that gives no text
                // falls back to "listening to" plus the app name.
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Shows the progress dialog (id 3); its onPrepareDialog starts the fetch by reading
            // trackInfoItem, so that field must be set before showDialog is called.
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Builds a play request for this track and wraps it in a PendingIntent that the cache
            // service fires once the download finishes.
            case 11: // download and play track
            {
                AudioItem audioItem = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Live streams and non-downloadable items have no file to download, so the
                        // action does nothing for them.
                        if (audioItem.isDownloadable() == false || audioItem.type.isLive())
                            audioItem = null;
                    }
                }
                if (audioItem == null)
                    break;
                // Each PendingIntent gets a fresh request code. Extras are not part of Intent
                // equality, so two downloads with the same code and flag 0 would share one
                // PendingIntent carrying the first one's extras.
                int requestCode = IdGenerator.next();
                Playlist playlistParcel = playlist;
                String trackTitle = audioItem.title;
                intent = new Intent("com.evriren.bestapp.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
                intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                // The playlist id, manager prefix and a pending load intent travel with the play
                // request, so the service can reload this playlist when it fires.
                if (playlistParcel != null)
                    intent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", playlistParcel.id);
                intent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51651_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty())
                    intent.putExtra("com.evriren.bestapp.extra.TITLE", trackTitle);
                Intent loadIntent =
                    Audio51651_PlaylistManager.createLoadIntent(this, "Audio51651_playlist.json");
                intent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent =
                    PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent != null)
                {
                    sendAnalytics = true;
                    // A connected cache service is called directly; otherwise a DOWNLOAD intent
                    // with AUTOPLAY set starts the service and carries the same pending play
                    // request.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                        intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            // Downloads the file only, with AUTOPLAY false, through the cache service or an
            // intent, just as in case 11.
            case 12: // download track
            {
                AudioItem audioItem = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() == false || audioItem.type.isLive())
                            audioItem = null;
                    }
                }
                if (audioItem == null)
                    break;
                if (cacheService != null)
                {
                    cacheService.downloadItem(audioItem.uri);
                }
                else
                {
                    intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            // Cancelling works only while the cache service is connected; there is no intent
            // fallback.
            case 13: // cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15: // play track
                playTrackAt(index);
                sendAnalytics = true;
                break;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service holds; on any other row they do nothing.
            case 16: // pause track
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop track
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewinding the playing track seeks the service to 0 and clears its cached progress;
            // for any other track only the cached progress is cleared, which needs the cache
            // service.
            case 18: // rewind track
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the track's cached file, directly or through a DELETE intent when the cache
            // service is not connected.
            case 19: // delete cached track
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only starting playback (groups 11, 14 and 15) asks for the analytics event and title.
        if (sendAnalytics)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group returns true, even when its checks decided to do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo = false;

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51651_activity_title);

        // Inflate the music controls from their ViewStub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The stub becomes the music_controls layout; NO_ID leaves the inflated root with the
            // id set in that layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null)
                musicControls.setVisibility(View.GONE);
        }

        // Set up the playback and indicator (shuffle and repeat) controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // This activity's onClick handles every control and tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout when the adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up only once per instance; -1 marks it as unresolved.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Restores the track info dialog fields, the last status text and the refresh and
        // expandable flags saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info fetch was still running when the state was saved.
            gettingTrackInfo = trackInfoItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // A refresh progress that was showing restarts once the Refresh menu item exists
            // again.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch intent's auto-play index is used only on first creation, so a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, the playlist is requested now; if it is busy, its result
        // broadcast will supply the playlist.
        if (Audio51651_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio51651_track_types, R.array.Audio51651_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The saved copy may be at most 86400000 ms (24 hours) old, except when a track
                // info dialog or fetch is being restored, in which case 0 is passed.
                boolean useMaxAge = !showingTrackInfo && !gettingTrackInfo;
                requestPlaylistLoad(useMaxAge ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the current shuffle and repeat modes; its id is the class name, which later
                // travels as the PLAYLIST_ID extra.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio51651/playlist_413469_341420_51651";
                Playlist.PlaylistBuilder loadedBuilder =
                    builder.withResources(this,
                                          R.array.Audio51651_track_files,
                                          R.array.Audio51651_track_titles,
                                          R.array.Audio51651_track_descriptions,
                                          R.array.Audio51651_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On first creation the expandable flag is computed here; after recreation the
            // restored value is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio51651_track_types, R.array.Audio51651_track_files);
                needRefresh = playlistExpandable;
            }
            // An expand already running for this playlist shows its refresh progress, deferred
            // until the menu item exists if needed.
            if (Audio51651_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                      (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay is documented as deprecated on newer platform levels but still returns
        // the display here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tints the controls with the toolbar theme colors until onToolbarSwatchReady supplies
        // a swatch color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        switch (id)
        {
            case 2: // Track info dialog
                // Dialog 2 is created once and kept; onPrepareDialog fills its fields on every
                // show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setView(trackInfoView)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  // Both OK and cancel clear the flag, so a closed dialog is not
                                  // shown again after a configuration change.
                                  showingTrackInfo = false;
                              }
                          })
                          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface arg0)
                              {
                                  showingTrackInfo = false;
                              }
                          }).create();
                break;
            case 3: // Get track info dialog
            {
                // Dialog 3 is an indeterminate progress dialog; onPrepareDialog starts the actual
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (infoLoadTask != null)
                        {
                            // Cancelling stops the fetch and removes the dialog, so the fetch
                            // cannot open the info dialog afterwards and the progress dialog is
                            // not restored.
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either shown in the toolbar with its icon or removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // When the playlist can be refreshed, the item is kept so start and stop can expand and
        // collapse its action view; a start that came before the menu existed is applied now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                      (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled so its result does not try to show a dialog on a
        // destroyed activity.
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        // audioService is set to null here; from now on isPlayingCurrentPlaylist returns false.
        trackInfoItem = null;
        audioService = null;

        // Stops the blink timer so it does not keep firing after the activity is destroyed.
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;
        String text;
        Intent intent;
        int id = item.getItemId();
        switch (id)
        {
            // Shows a fixed "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.share:
                text = "";
                // The shared text prefers the service's now-playing title, with the URI of a
                // remote track added after a space. Otherwise it uses the playlist's current item,
                // and last the "listening to" text with the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && titleText.equals(getString(R.string.no_track)) == false)
                        text = getString(R.string.listening_to, titleText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                success = true;
                break;
            // The list position and playback state are saved before the playlist is replaced by
            // the new expansion.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            // The shuffle items leave success false, so the superclass also gets these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null)
                {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            default:
                break;
        }
        // Items not handled here go to the superclass.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the position of the first completely visible item and the playback state.
        savePlaybackState();

        // configChanging is set to true only in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id)
        {
            case 2:
                // The fields are filled only while the flag says the dialog is open.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // A missing title shows the "track has no title" text instead of a
                            // blank line.
                            titleText.setText(infoTitle != null && infoTitle.length() > 0 ?
                                              infoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field (artist, album, year, stream status, description)
                        // shows its heading, divider and text when it has a value and hides all
                        // three otherwise.
                        if (infoArtist != null && infoArtist.length() > 0)
                        {
                            if (artistHdr != null)
                                artistHdr.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null)
                            {
                                artistText.setText(infoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHdr != null)
                                artistHdr.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }

                        View albumHdr = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0)
                        {
                            if (albumHdr != null)
                                albumHdr.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null)
                            {
                                albumText.setText(infoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHdr != null)
                                albumHdr.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }

                        View yearHdr = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0)
                        {
                            if (yearHdr != null)
                                yearHdr.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null)
                            {
                                yearText.setText(infoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHdr != null)
                                yearHdr.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }

                        View scHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0)
                        {
                            if (scHdr != null)
                                scHdr.setVisibility(View.VISIBLE);
                            if (scLine != null)
                                scLine.setVisibility(View.VISIBLE);
                            if (scText != null)
                            {
                                scText.setText(infoShoutcast);
                                scText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (scHdr != null)
                                scHdr.setVisibility(View.GONE);
                            if (scLine != null)
                                scLine.setVisibility(View.GONE);
                            if (scText != null)
                                scText.setVisibility(View.GONE);
                        }

                        View descHdr = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0)
                        {
                            if (descHdr != null)
                                descHdr.setVisibility(View.VISIBLE);
                            if (descLine != null)
                                descLine.setVisibility(View.VISIBLE);
                            if (descText != null)
                            {
                                descText.setText(infoDescription);
                                descText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog has laid out its content; before layout there is
                                // nothing to scroll.
                                final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                                // The description is the last field, so returning here skips only
                                // the break.
                                return;
                            }
                        }
                        else
                        {
                            if (descHdr != null)
                                descHdr.setVisibility(View.GONE);
                            if (descLine != null)
                                descLine.setVisibility(View.GONE);
                            if (descText != null)
                                descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch that fills the track info dialog, choosing the task by the kind
                // of item.
                if (trackInfoItem != null)
                {
                    AudioItem audioItem = trackInfoItem;
                    // Live streams are queried for stream info, unless the URI equals lastBadUrl,
                    // in which case the dialog opens at once with an empty result.
                    if (audioItem.type.isLive())
                    {
                        if (isNewBadUrl(audioItem.uri))
                        {
                            trackInfoItem = audioItem;
                            Audio51651StreamInfoCallback callback = new Audio51651StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoLoadTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        Audio51651TrackInfoReceiver callback = new Audio51651TrackInfoReceiver(this, audioItem);
                        // Packaged assets are read through an asset file descriptor; other items
                        // are queried by URI with a metadata task.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoLoadTask = assetInfoTask;
                            try
                            {
                                String path = audioItem.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes asset paths; for example folder
                                // "audio" and URI "a.mp3" give "audio/a.mp3".
                                if (dir != null && !"".equals(dir))
                                    path = dir + "/" + path;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // fallback runnable is posted instead of a result.
                                e.printStackTrace();
                                infoLoadTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio51651TrackInfoFallback(this, audioItem));
                            }
                        }
                        else
                        {
                            // Non-asset, non-live items use the metadata task on their URI.
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                            infoLoadTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Audio51651TrackInfoError(this));
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu items show the current modes as checked each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem subitem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without its own case, checks the "off" item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_FILE_WRITE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The grant arrives after the request was made, so the track index comes from
                    // pendingItemIndex; an empty result array (request cancelled) or a denial does
                    // nothing.
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_FILE_WRITE_NOTIFICATION:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_FILE_WRITE_ALARM:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, including unrelated codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is requested again when the activity comes back.
        if (playlistExpandable)
        {
            AdLoader.resume();

            // An expanded playlist is expanded again, and a saved one is loaded again if it is at
            // most 24 hours (86400000 ms) old; other statuses cause no request.
            PlaylistStatus status = Audio51651_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change recreation; onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so onCreate knows, through gettingTrackInfo, not to pass a
        // maximum age when loading.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored value is not saved again.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // These keys must stay identical to the ones onCreate reads back.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start, so a change in preferences applies after returning.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService before the first connection callback arrives;
        // onStop clears both flags.
        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the binding intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop sets the fields back to
        // null, so every start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; broadcasts must carry that category to
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evriren.bestapp.Audio51651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The controls are updated now even if the service is not yet bound; onServiceConnected
        // updates them again.
        refreshPlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && Audio51651_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags for the next onStart.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The refresh progress stops; a running expand does not show it again until the menu is
        // recreated.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color; the controls keep their background and only the tints are
        // recomputed.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }
        // The swatch's text color becomes the primary tint, or the theme color when it is -1.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The activity's layout holding the list, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Callback for a click on a playlist track.
     *
     * @param index The track index.
     */
    @Override
    public void onTrackClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates a context menu for the given track.
     *
     * @param menu The menu to create.
     * @param index The track index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Each item uses the track index as its item id and the action as its group id, as
        // onContextItemSelected expects.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled)
            {
                // The ringtone entry needs a phone radio; notification and alarm sounds do not.
                if (isPhoneCapable())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the title of this activity used for analytics.
     *
     * @return The activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same string resource as the toolbar title set in onCreate.
        String title = getString(R.string.Audio51651_activity_title);
        return title;
    }

    /**
     * Get the type of this activity used for analytics.
     *
     * @return The type of this activity for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns whether to allow this activity to handle the status and navigation bar color.
     *
     * @return TRUE if the activity should handle the window color, FALSE otherwise.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the class names of this activity's parents.
     *
     * @return A String array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Returns whether this activity is a detail activity.
     *
     * @return TRUE if this is a detail view, FALSE if not.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Check to see if the parent activity is reachable.
     *
     * @return TRUE if the parent is reachable, FALSE if not.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" argument.
        boolean reachable = helper.isReachable(this, "material");
        return reachable;
    }

    /**
     * Check to see whether this activity should display a toolbar.
     *
     * @return True to display the toolbar, false if not.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets or updates the list adapter with the current playlist and handles a pending
     * auto-play request.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once with this activity as its three listeners; later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51651));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls to the first fully visible row that savePlaybackState stored under "listIndex",
        // or 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Pending auto-play needs both a playlist and a service; otherwise the request stays
        // stored for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist,
                // so active playback is never interrupted. Example: paused on another list with
                // autoPlayIndex 2 plays track 2 here.
                if (audioService.isStopped() == true ||
                    (audioService.isPaused() == true && samePlaylist == false))
                {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else
            {
                // Returns early so that autoPlayPending is cleared only when it was set.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                    (audioService.isPaused() == true && samePlaylist == false))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Whether the device has a phone radio.
     *
     * @return Whether a phone device is available.
     */
    private boolean isPhoneCapable()
    {
        // A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE counts as no
        // radio.
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean capable =
            telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return capable;
    }

    /**
     * Starts the refresh progress on the Refresh menu item, or remembers to start it once
     * the item is available.
     */
    private void startRefreshAnimation()
    {
        // With the menu item available, its action view is expanded at once; otherwise the flag
        // stores the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Stops the refresh progress on the Refresh menu item.
     */
    private void stopRefreshAnimation()
    {
        // Collapses the action view if the item exists and always clears the stored request.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Updates the Play and Playlist controls.
     */
    private void refreshPlayerControls()
    {
        // The seek bar is looked up again on every call, since onStop may have set it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls are active only while the service holds this playlist; otherwise every
            // control is reset to its idle state.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written when the view is not cached yet, no status text
                    // is stored, or the stored text is "no track"; otherwise a shown message such
                    // as an error is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as progress 0 and "0:00".
                    int index = audioService.getPosition();
                    String posTime = "0:00";

                    if (index != -1)
                    {
                        seekBar.setProgress(index);
                        posTime = TimeFormatter.format(index);
                    }
                    else
                        seekBar.setProgress(0);
                    setCurrentTimeText(posTime);

                    // A duration of -1 shows "0:00" as the total time.
                    int len = audioService.getDuration();
                    posTime = "0:00";

                    if (len != -1)
                    {
                        posTime = TimeFormatter.format(len);
                    }
                    setTotalTimeText(posTime);

                    // One-second progress updates run only while the service is playing;
                    // progressRunnable then keeps itself going.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh; it seeks only when the user moved the
                // thumb and the service holds this playlist, but always updates the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0)
                    {
                    }
                });
                // The Pause button shows only while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: seek bar disabled and at 0, Play shown, both times "0:00", "no
                // track" title, blink stopped, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Formats the audio item name, album, artist and year, plus the
     * item link if it may be shared, into the "listening to" text.
     *
     * @param audioItem The item to retrieve the data from.
     *
     * @return The formatted audio item name and data.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        // Stays empty when the item is null or has neither title nor URI, so callers can fall back
        // to their own text.
        String title = "";
        if (audioItem != null)
        {
            String name = audioItem.title;
            // Title, then album, artist and year in brackets, then the link if shareable. For
            // example "Song" with album "A" and year "2001" gives "Song (A, 2001)". Without a
            // title the URI alone is used; a non-empty result is wrapped in the "listening to"
            // text.
            if (name != null && name.length() > 0)
            {
                title = name;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // A remote item's URI is appended after a space; for example "Song (B)" becomes
                // "Song (B)" followed by a space and its URI.
                if (audioItem.isRemote())
                    title += (title.length() > 0 ? " " : "") + audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
                title = audioItem.uri;
        }
        // The result is wrapped as "listening to …" only when something was found.
        title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return title;
    }

    private void applyToolbarTheme(int toolbarThemeColor)
    {
        // -1 takes the foreground color of the toolbar theme; any other value is a swatch text
        // color used as is.
        if (toolbarThemeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else
            primaryTint = toolbarThemeColor;
        // The secondary tint starts equal to the primary one and is replaced by the theme's
        // secondary color if a toolbar theme resolves.
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryTint);
        }

        // Play, pause, the title, both times, previous and next take the primary tint; shuffle and
        // repeat take the secondary one, which the indicator methods recolor for active modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryTint);
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(primaryTint);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryTint);
    }

    /**
     * Shows the Pause button while the current playlist plays, else the Play button.
     *
     * @param isPlaybackActive TRUE if a track is playing, FALSE if not.
     */
    private void updatePlayPauseButtons(boolean isPlaybackActive)
    {
        // Pause replaces Play only when a track is playing from this activity's playlist; playback
        // of another list still shows Play here.
        boolean showPause = isPlaybackActive && isPlayingCurrentPlaylist();
        // Exactly one of the two buttons is visible after each call.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the shuffle mode and optionally displays a toast.
     *
     * @param shuffleMode The shuffle mode.
     * @param toastText Text for a toast to display, or null to suppress it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // The activity's list is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service playlist gets the same mode; it is reshuffled only when playlist is null or
        // hasSameOrder reports a different order from the activity's freshly shuffled one.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
                    servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored in the shared "AudioActivity" preferences, which getShuffleMode reads
        // first, so this write decides what later reads return.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the preference is stored before the toast shows.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private SharedPreferences getPreferences2()
    {
        // A named file, unlike getPreferences, which uses a file named after this activity class
        // and holds only the list and playback state.
        SharedPreferences prefs =
            getSharedPreferences("com.evriren.bestapp.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets the repeat mode and optionally displays a toast.
     *
     * @param repeatMode The repeat mode.
     * @param toastText Text for a toast to display, or null to suppress it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service takes the mode through its setter, while the activity's playlist field is
        // set directly.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // Stored as "REPEAT_MODE" in the same shared file read by getRepeatMode.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the currentTimeView with the specified text;
     *
     * @param text The text to set as text.
     */
    private void setCurrentTimeText(String text)
    {
        // The view is cached on first use; setText is skipped if the layout has no such view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the totalTimeView with the specified text;
     *
     * @param text The text to set as text.
     */
    private void setTotalTimeText(String text)
    {
        // Looked up once and cached like the current-time view.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Requests that the playlist be loaded by the playlist manager.
     *
     * @param maxAgeMS The maximum age of the saved playlist, in milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMS)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved
        // file older than maxAgeMS is not meant to be used.
        Intent intent =
            new Intent("com.evriren.bestapp.Audio51651.PlaylistManager.action.LOAD", null, this,
                       Audio51651_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51651_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it.
     */
    private void requestPlaylistExpand()
    {
        // The application context is used because the expansion may outlive this activity.
        Intent intent =
            new Intent("com.evriren.bestapp.Audio51651.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Audio51651_PlaylistManager.class);

        // The template playlist carries key, source, modes and id; the track resource arrays are
        // passed as extras instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51651/playlist_413469_341420_51651";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template is handed over through the manager's static slot before the service starts,
        // because the intent does not carry it.
        Audio51651_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio51651_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio51651_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio51651_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio51651_track_types);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                        "Audio51651_playlist.json");
        // The manager saves the expanded playlist itself, which is why the EXPANDED handler does
        // not save it again.
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        // The progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * Saves the playlist using the PlaylistManager Service.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.evriren.bestapp.Audio51651.PlaylistManager.action.SAVE", null,
                       this, Audio51651_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                        "Audio51651_playlist.json");
        // The playlist goes through the static slot, so it must be set before startService is
        // called.
        Audio51651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the current time text.
     */
    private void startTimeBlink()
    {
        // Makes the current time blink through titleBlinker.
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stops the blinking and shows the current time text.
     */
    void resetTitleBlink()
    {
        // Needs the time view to be cached; otherwise the blink keeps running.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether the given cache file exists on disk.
     *
     * @param fileName The cache file name.
     *
     * @return TRUE if the file exists, FALSE if not.
     */
    boolean isCachedFileOnDisk(String fileName)
    {
        // False without a cache service or with a null or empty name; otherwise the file at the
        // service's path for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Checks the specified URL against the last URL that returned no metadata.
     *
     * @param url The metadata URL to check.
     *
     * @return TRUE if the specified URL differs, FALSE if not.
     */
    private boolean isNewBadUrl(String url)
    {
        // True for any non-null URL other than lastBadUrl; a null URL gives false, so
        // onPrepareDialog shows the empty result instead of fetching.
        boolean newIsBad = url != null && url.equals(lastBadUrl) == false;
        return newIsBad;
    }

    /**
     * Fills in the track info fields and shows the track info dialog.
     *
     * @param item The AudioItem for which to show info.
     * @param result The stream metadata, or the empty result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // The fetch state is cleared at once, so onSaveInstanceState no longer records a pending
        // fetch.
        infoLoadTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // Posted to the main-thread handler, since the task callbacks that call this may not
            // run on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Removes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    String status = "";
                    // The stream fields are filled only for a real result, not LoadResult.empty().
                    if (result != null && result != LoadResult.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        // A stream song title goes under the item title after a blank line; for
                        // example "Radio" and "Song" give "Radio", an empty line, then "Song".
                        if (title.length() == 0)
                            infoTitle = item.title;
                        else
                            infoTitle = item.title + lineSep + lineSep + title;
                        // A non-zero status is shown as online. Each further line reports
                        // one listener or bitrate figure from the result.
                        status = getString((result.status != 0) ?
                                           R.string.metadata_status_online : R.string.metadata_status_offline) +
                                 lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                 lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                 lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                 lineSep + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                        infoTitle = item.title;
                    infoShoutcast = status;

                    // A stream result fills no artist, album or year, so those rows are hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the info dialog (id 2); onPrepareDialog fills its views from the
                    // fields set above.
                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param shuffleMode The Playlist.ShuffleMode used to set the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // SHUFFLE keeps the current icon with the primary tint; any other mode sets the
            // shuffle icon with the secondary tint.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffle.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param repeatMode The Playlist.RepeatMode used to set the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // ONE_TRACK and ALL_TRACKS use the primary tint with their own icons; OFF and anything
            // else use the plain repeat icon with the secondary tint.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a toast.
     *
     * @param text The toast text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The Toast is created once with empty text and reused for every message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Saves the list scroll position and the playback state.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 when none is fully visible (NO_POSITION).
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (playlist != null)
                    {
                        // Besides the row, the playlist's playback state name and current index
                        // are stored; refreshPlaylistAdapter reads back only "listIndex".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the audio service holds this activity's playlist.
     *
     * @return TRUE if the current playlist is the service's, FALSE if not.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False without a service or a playlist.
        boolean playing = false;
        if (audioService != null && playlist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // isSamePlaylist() decides this rather than identity, so an equal playlist loaded again still
            // counts as current.
            playing = playlist.isSamePlaylist(servicePlaylist);
        }
        return playing;
    }

    /**
     * Sets the title text of the track title TextView;
     *
     * @param text The text to set.
     */
    private void setTrackTitle(String text)
    {
        // statusText is updated even if the view is missing, so onSaveInstanceState can still save
        // it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Whether the app may write system settings, which is always so below Marshmallow.
     *
     * @return TRUE if the permission is granted, FALSE if not.
     */
    private boolean canWriteSettings()
    {
        // Below API 23 (M) no runtime check exists, so the answer is true.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ok = Settings.System.canWrite(this);
        return ok;
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param requestCode The ringtone request code.
     * @param index The index of the item to set for the ringtone type.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        // Cancelling the dialog or pressing a button other than OK clears the stored request.
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package, and the
                            // result returns under REQUEST_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.evriren.bestapp"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Sets a ringtone once the storage permission is granted, asking for it if needed.
     *
     * @param requestCode The ringtone request code.
     * @param index The index of the item to set for the ringtone type.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        // Stored so that a permission grant arriving later can find the track.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission, a rationale dialog is shown first when Android asks for one,
        // otherwise the permission is requested at once; both paths end in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is used as the permission request code so
                                // onRequestPermissionsResult can choose the ringtone type.
                                ActivityCompat.requestPermissions(Audio51651.this,
                                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
            return;
        }
        // With permission already granted, the request code picks the sound type and the service
        // starts at once.
        switch (requestCode)
        {
            case PERMISSION_FILE_WRITE_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_FILE_WRITE_NOTIFICATION:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_FILE_WRITE_ALARM:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared in all cases, since nothing else waits for this request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Starts the service that sets a track as ringtone, notification or alarm sound.
     *
     * @param index The index of the item to set for the ringtone type.
     * @param ringtoneType Type: member of RingtoneManager TYPE_*.
     */
    private void startSetRingtone(int index,
                                  int ringtoneType)
    {
        // Checked in this order: external storage mounted, playlist present, index valid, track
        // not live, and a phone radio present when a ringtone is requested; each failure shows its
        // own toast.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.type.isLive() == false)
                    {
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service gets the item, the playlist folder and the sound type;
                            // its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
                            Intent intent =
                                new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a string representing the ringtone type.
     *
     * @param ringtoneType Type: member of RingtoneManager TYPE_*.
     *
     * @return The label of the ringtone type.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelId;
        // Only the three RingtoneManager types have labels; any other value throws, and the
        // callers here pass only those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Thrown for a type this method does not know.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Shows a dialog with OK and Cancel buttons, both handled by the same listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the `which` argument, while
        // dismissing the dialog reaches the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Get the analytics event name for the custom activity event.
     *
     * @return The event name.
     */
    private static String getAnalyticsEventName()
    {
        // "Audio" lowercased plus "_event" gives "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    /**
     * Makes the given track current and asks the audio service to play it.
     *
     * @param index The track index.
     */
    private void playTrackAt(int index)
    {
        // The current index is set first, so the list shows the chosen track even when nothing can
        // play it yet.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item comes from the adapter; without an adapter item or a service, only the index
        // changes.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
            audioItem = (AudioItem) playlistAdapter.getItem(index);

        if (audioItem != null && audioService != null)
        {
            // The service gets this playlist before the play request, so TRACK_INDEX refers to
            // these tracks.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next update.
            trackTitleView = null;
            // If not bound, the play intent is reused to bind, and the controls are left to
            // onServiceConnected to update.
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Bound, so the controls can show the new track at once.
            refreshPlayerControls();
        }
    }

    /**
     * Gets the repeat mode.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            // Missing "REPEAT_MODE" defaults to OFF, so with a preferences object the result is
            // never null and the fallbacks below run only without one.
            String modeName =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name matches no RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Without preferences, the mode comes from the playlist, then from the service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the shuffle mode.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            // Missing "PLAYLIST_MODE" defaults to SEQUENTIAL; valueOf throws if the stored name
            // matches no ShuffleMode.
            String modeName =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Without preferences, the mode comes from the playlist, then from the service, then
        // SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk and
     * with the audio service's playback state.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * The task reads the playlist, cache service, audio service and list view through this
         * reference.
         */
        Audio51651 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs in the background and returns TRUE when any cache entry changed, so
            // onPostExecute redraws the list.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a cache service there is nothing to reconcile and the result is FALSE.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Whether cache storage is available and whether automatic downloads are allowed
                // are read once for the whole pass.
                boolean storageReady = CacheSettings.isCacheAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // With the service on this playlist, its current item is the now-playing
                    // track; otherwise AudioItem.empty() stands in for it.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameTrack(nowPlaying);
                            // Only items that already have a cache entry are checked against the
                            // disk.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is marked not downloaded; an existing file leaves
                                // it alone.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageReady && activity.isCachedFileOnDisk(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED entry is confirmed if its file
                                    // exists, otherwise reset to NONE; either way it counts as a
                                    // change.
                                    if (storageReady && activity.isCachedFileOnDisk(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // A QUEUED entry starts downloading when automatic downloads are
                                // on and the item is downloadable and not live.
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Live and non-downloadable items are never queued for
                                    // download here.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                        activity.cacheService.downloadItem(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!isCurrent || !isNowPlaying))
                                {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // the service plays on this list is stale and becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The now-playing track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and stays as it was when the service is in
                            // neither state.
                            if (isCurrent && isNowPlaying)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A track neither playing nor paused keeps its cache status.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only disk presence is checked; no play states or
                    // downloads are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry with its file present is skipped; otherwise it is
                                // marked not downloaded.
                                if (cacheItem.pinned)
                                {
                                    if (storageReady && activity.isCachedFileOnDisk(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Unpinned entries other than DOWNLOADED are skipped;
                                    // DOWNLOADED ones are confirmed or reset to NONE as above.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageReady && activity.isCachedFileOnDisk(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed because the task uses untyped parameters.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
