/*
 * Shows one playlist of audio tracks in a list under a music control bar, and drives playback
 * through a bound AudioService. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by the Audio51850_PlaylistManager service, which reports back through
 * local broadcasts. Shuffle and repeat modes persist in one shared-preferences file, while the
 * list scroll position and current track go to the activity's own preferences. onStart binds the
 * service and registers the broadcast receivers, and onStop undoes both, so service-driven UI
 * updates arrive only while the activity is started. A per-track context menu sets ringtones after
 * permission checks, shares a text line and fetches track details into a dialog.
 */
package com.evriren.bestapp;

import android.Manifest;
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

import com.evriren.bestapp.Playlist.RepeatMode;
import com.evriren.bestapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button and as both track listeners for the
 * adapter, so all user input funnels into this class. Most state is shared between the service
 * callbacks, the broadcast receivers and the menu handlers through the fields below rather than
 * passed as arguments.
 */
public class Audio51850 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
   {

    /**
     * Holds ShuffleMode.name() in the PREFS_NAME file. getShuffleMode parses it back with valueOf,
     * so any value written here must be a ShuffleMode constant name or reading it will throw.
     */
    private static final String SP_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Holds RepeatMode.name() in the PREFS_NAME file. getRepeatMode parses it with valueOf, so it
     * must stay a valid RepeatMode constant name.
     */
    private static final String SP_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Stored in the activity-level preferences from getPreferences(MODE_PRIVATE), not in
     * PREFS_NAME. savePlaybackState writes it and refreshPlaylistAdapter scrolls to it.
     */
    private static final String SP_LIST_INDEX = "listIndex";

    /**
     * Written by savePlaybackState next to SP_PLAYER_STATE, in the activity-level preferences.
     */
    private static final String SP_CURRENT_TRACK = "currentTrack";

    private static final String SP_PLAYER_STATE = "playerState";

    /**
     * Lower-cased by getEventName, so "Audio" becomes the event name "audio_event".
     */
    private static final String ACTIVITY_TITLE = "Audio";

    /**
     * Name of the shared-preferences file that the private no-argument getPreferences() opens for
     * the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.evriren.bestapp.AudioActivity";

    /**
     * File name handed to the playlist manager for every LOAD, SAVE and EXPAND request, and to
     * createLoadIntent for download-then-play.
     */
    private static final String AUDIO_DATA = "Audio51850_playlist.json";

    /**
     * Merged into the cache service's records by loadAndMerge once cacheConnection connects.
     */
    private static final String CACHE_DATA = "Audio51850_cache.dat";

    private static boolean enabledFlag = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate before onStart binds the service. The service callback, the receivers and
     * playTrack dereference it without a null check, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which edits to one are seen by the
     * other.
     */
    private Playlist playlist;

    /**
     * This receiver and the two below are non-null only between registration in onStart and
     * unregistration in onStop; the null checks in onStart keep each from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistLoader cacheLoader;

    /**
     * Taken from the binder's serviceReference on connect. It is cleared in onDestroy but not on
     * disconnect, so after a disconnect it still points at the old service object.
     */
    private AudioService audioService;

    /**
     * True from the bindService call until onStop. Together with serviceBound it stops onStart
     * from binding again while a connection is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Set by onServiceConnected and cleared on disconnect or onStop; playTrack binds again when it
     * is false.
     */
    private boolean serviceBound = false;

    /**
     * Connection used by every bindService call in this class; its callback hands this activity's
     * playlist to the service or adopts the service's copy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder, or this cast throws; get() may return null,
            // which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times, title and buttons in line with the service before any
            // playlist decisions are made.
            refreshPlaybackUi();
            isDebugEnabled();
            // A paused service on this playlist gets the blinking elapsed-time display straight
            // away, the same as a Paused broadcast would give it.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already has a non-empty playlist keeps it. It is adopted only
                // when isSamePlaylist matches, so the activity and the service then share one
                // object with one current index; a different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;

                        // Every place in this class that hands the service a playlist also resets
                        // startIndex to 0.
                        audioService.startIndex = 0;
                        // isCacheRefreshEnabled always returns false, so this turns auto start
                        // off.
                        audioService.setAutoStart(isCacheRefreshEnabled());
                        isCacheRefreshEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheRefreshEnabled());
                }

                isCacheRefreshEnabled();

                // An index from the launching intent is played once and then reset to -1, so a
                // later connection does not replay it. refreshPlaylistAdapter consumes the same
                // value, whichever runs first with both a playlist and a service.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are read from preferences, so they show the stored modes whether or not
            // the service was given a playlist above.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, and null checks alone
            // will not tell that the service has gone.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private CacheUpdateTask cacheTask;

    private boolean cacheServiceBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Binder must be a ServiceBinder. The cache service is told its current item name and
            // then merges the records stored under CACHE_DATA.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_DATA);
            isCacheRefreshEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnect clears the bound flag and the loader; cacheService itself is left set.
            cacheServiceBound = false;
            cacheLoader = null;
            isCacheRefreshEnabled();
        }
    };

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * The refresh menu item, kept only when refreshNeeded was true while the menu was built; the
     * spinner methods use it to show progress.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is set whenever the
     * playlist can be expanded.
     */
    private boolean refreshNeeded;

    /**
     * True when the resource arrays describe a playlist that needs the manager's expansion step.
     * onStop then saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;

    /**
     * True only from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    /**
     * -1 means no automatic play is requested; any other value is a track index taken from the
     * AUTO_PLAY_TRACK intent extra.
     */
    private int autoPlayTrack = -1;

    /**
     * The text views and buttons below are looked up lazily and cached. onStop and playTrack null
     * some of them, so the next use looks them up again.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Mirrors the text last put in the title view, even when the view is missing. Several checks
     * compare it to the no_track string to decide whether a newer title may replace it, and it is
     * restored after recreation.
     */
    private String statusText;

    /**
     * Each tick applies the current flag, then flips it. Starting from false, the first tick hides
     * the elapsed time, the second shows it, and so on, which makes it blink while paused.
     * resetTitleBlink stops this and forces the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean titleVisible = false;

    /**
     * The three type flags are 1, 2 and 4. They are sent to SetRingtoneService as RINGTONE_TYPE
     * and are the only values getTypeLabel accepts.
     */
    private static final int RINGTONE_RINGTONE = 0x01;

    private static final int RINGTONE_NOTIFICATION = 0x02;

    private static final int RINGTONE_ALARM = 0x04;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone action when it comes back.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * -1 means nothing pending. Otherwise it holds one of the request codes 1–3, and the field
     * below holds the track index, kept while the user answers a permission prompt.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionTrack = -1;

    /**
     * Bundle keys for the track-info strings; onSaveInstanceState and onCreate must use the same
     * keys.
     */
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Scroll offset of the track-info dialog, saved when the dialog is showing and applied after
     * the description text is set.
     */
    int trackInfoScrollY;

    /**
     * The track-info strings below are filled by populateTrackInfo and shown by onPrepareDialog;
     * an empty or null value hides that section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It is saved as a parcelable so that a recreated
     * activity counts as changing configuration, and it is cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running details fetch, cancelled with interruption in onDestroy or when the progress
     * dialog is cancelled.
     */
    TrackInfoTask infoTask;

    /**
     * Compared by isNewUrl, and saved and restored under the "LastBad7Html" bundle key.
     */
    volatile String lastUrl;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls. applyToolbarTheme replaces it with the theme or swatch colour;
     * the repeat and shuffle indicators use it for active modes.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Tint for inactive mode indicators, derived from primaryColor in applyToolbarTheme.
     */
    private int secondaryColor = 0xdfffffff;

    private int toolbarColor;

    /**
     * Created during construction, so it posts to the main thread. The track-info callbacks use it
     * to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * These three flags gate the matching context-menu entries, both when the menu is built and
     * when an item is chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    /**
     * -1 means not yet looked up; onCreate fills it once, and the share text uses it for the app
     * name.
     */
    int appNameId = -1;

    /**
     * True while the track-info dialog is open. It is saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Reassigned on every refreshPlaybackUi and nulled in onStop; the broadcast handlers check it
     * for null before use.
     */
    private SeekBar seekBar;

    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState read fields and scroll
     * state from it.
     */
    private View trackInfoView;

    private int displayRotation = -1;

    /**
     * Builds "audio_event" from ACTIVITY_TITLE.
     */
    private static String getEventName() {
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    // Fixed build-time switches; their results are not used for control flow.
    private static boolean isRefreshEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Always false, so each setAutoStart(isCacheRefreshEnabled()) call turns auto start off.
     */
    private static boolean isCacheRefreshEnabled() {
        return false;
    }

    /**
     * Positions and durations arrive from the service and the seek bar in the same units, and
     * TimeFormatter renders them; "0:00" is used directly wherever no position is known.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart for five actions
     * and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays some other playlist, so this screen
            // never shows that playlist's progress or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing already shows the pause button and zeroes progress and time, so the
                // controls look active before audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // A stop clears the title unless it already reads no_track, and resets the seek
                // bar to 0 and the time to "0:00".
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    isRefreshEnabled();
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }

                // Every state change redraws all rows, so the row for the current track can
                // reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Progress and the elapsed-time label both follow the service's reported
                    // position; for example, a position of 0 shows "0:00".
                    int seekPosition = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    isDebugEnabled();
                }
            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty one is blanked only when the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not show a stale track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio51850.this.getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                // Error text goes in the title slot and stays there until a later title replaces
                // it.
                String message = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheRefreshEnabled();
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced below. It is true when the
                // service has no playlist or holds the same one as the list being replaced, and it
                // decides whether the service is switched to the new list.
                boolean playlistPlaying = audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // The loaded playlist carries its own modes, so the stored preference modes are
                // read first and put back onto it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio51850_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track pointing at the same track inside the new
                    // list before the list is shown.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Hands the freshly loaded list back to the manager to save.
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isRefreshEnabled();
                    refreshPlaybackUi();
                    isDebugEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    isCacheRefreshEnabled();
                }
            }
            else if ("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing to load, so the list is rebuilt from the resource arrays; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistPlaying = audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio51850_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheRefreshEnabled();
                }

                hideRefreshSpinner();
            }
            else if ("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; a missing
                    // extra is skipped.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch(playlistStatus) {
                    case ERROR_SAVING:

                        break;
                    case ERROR_EXPANDING:

                        // Without this, a failed expansion would leave the refresh spinner
                        // running.
                        hideRefreshSpinner();
                        break;
                    case ERROR_LOADING:

                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evriren.bestapp.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its current track. If the service holds a
     * list that neither matches the activity's playlist nor isSamePlaylist with the new one,
     * nothing changes. Otherwise the service's own current index is used if it still points at the
     * service's current item. If not, that item is looked up in the new list by item, then by uri.
     * For example, a service index of -1 with the current item's uri at position 3 of the new list
     * makes 3 the new current index. The playback state is copied across in every case.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Index -1, or an index whose item is not the service's current item, means
                    // the service index cannot be trusted, so the current item is searched for
                    // instead.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found in the new list (-1) is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the list adapter on first use or swaps its playlist, then scrolls to the saved
     * position and acts on a pending autoplay request. Autoplay starts only when the service is
     * stopped, or paused on another playlist, so playback already running is never interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio51850));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity-level preferences, where savePlaybackState keeps the first fully visible
        // row; 0 is used when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(SP_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused()
                    && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not the track was played, so the request is used at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused()
                        && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Distinct from Activity.getPreferences(int), which opens a per-activity file. Modes live
     * here, while scroll and track state live there.
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. Because valueOf either returns a constant
     * or throws, the fallbacks below are reached only when the preferences object is null; an
     * invalid stored name throws instead.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(SP_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the icon,
     * persists the mode and shows a toast when a message is given. Only the change to SHUFFLE
     * reorders the lists; going back to SEQUENTIAL sets the field only.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder says it differs from the
                // activity's list, or when there is no activity list, so one shared object is not
                // shuffled twice.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SP_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast is shown.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as getShuffleMode, defaulting to OFF; an invalid stored name throws from
     * valueOf.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(SP_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Unlike shuffle, repeat is passed to the service through setRepeatMode rather than set on the
     * service's playlist object.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SP_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Bundle and intent keys; onSaveInstanceState and onCreate must use the same values.
     */
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String EXTRA_REFRESH_SPINNING = "StartProgressWhenActionReady";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass must run first, since the views looked up below come from the layout it
        // sets.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51850_activity_title);

        // The stub is replaced by the music_controls layout. setInflatedId(-1) leaves the inflated
        // root with its own layout id, and a failed inflate hides the stub.
        ViewStub musicControlsBar = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsBar != null) {
            musicControlsBar.setLayoutResource(R.layout.music_controls);
            musicControlsBar.setInflatedId(-1);
            if (musicControlsBar.inflate() == null) {
                musicControlsBar.setVisibility(View.GONE);
            }
        }

        // All six control buttons route to onClick; each is optional and skipped when its view is
        // missing from the layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }

        ImageButton repeatModeIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }


        // No null check here, so the layout must contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as unset, so it is looked up only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean changingConfigurations;

        // Restores track-info, title and refresh state. changingConfigurations becomes true when
        // the info dialog was showing or a details fetch was in progress, which stops the playlist
        // load below from accepting a cached copy.
        if (savedInstanceState != null) {
            changingConfigurations = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = changingConfigurations;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                changingConfigurations = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(EXTRA_REFRESH_SPINNING);
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        } else {
            changingConfigurations = false;
        }

        Intent intent = getIntent();
        // Read only on first creation, so a recreated activity does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Reset on every creation.
        autoPlayPending = false;

        // A manager already loading or expanding will broadcast its result, so no second request
        // is started in that case.
        if (!Audio51850_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51850_track_types, R.array.Audio51850_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms lets the manager reuse a saved list up to a
                // day old. 0 is used when the activity is being recreated with dialog state.
                long maxAgeMillis = (!showingTrackInfo && !changingConfigurations ?
                    24L * 60 * 60 * 1000 : 0L);

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes and this class name as its id, so no broadcast is needed
                // before it can be shown.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio51850/playlist_413469_341420_51850";
                Playlist.PlaylistBuilder playlistBuilder1 = playlistBuilder.withResources(this, R.array.Audio51850_track_files, R.array.Audio51850_track_titles,
                    R.array.Audio51850_track_descriptions, R.array.Audio51850_track_types);
                playlistBuilder1.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder1.shuffleMode = getShuffleMode();
                playlistBuilder1.repeatMode = getRepeatMode();
                playlistBuilder1.id = getClass().getName();
                playlist = playlistBuilder1.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On first creation the expandable flags are still computed, so the refresh item
            // appears even while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51850_track_types, R.array.Audio51850_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running shows the spinner now instead of waiting for a
            // broadcast.
            if (Audio51850_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            Audio51850.this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take colours from the toolbar theme.
        applyToolbarTheme(-1);

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return Audio51850.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Audio51850.this.getString(R.string.Audio51850_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour. The final SRC_IN filter replaces
     * any filter set inside the switch.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view;

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {

            int color;

            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is showing and only changes its colour to primary; SEQUENTIAL
     * resets the icon and uses the secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {

            int color;

            switch (shuffleMode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:

                view.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {

        // Stored before the view lookup so that statusText stays correct even when the title view
        // does not exist yet.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A playing state counts only when the service is playing this playlist. Exactly one of play
     * and pause is visible afterwards, and pause is visible only in that case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works only once currentTimeView has been looked up; before then the blinker is not stopped
     * here.
     */
    void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * With no service or another playlist playing, this shows an idle, disabled bar with zero
     * times and no_track. Otherwise it copies the duration, position and title from the service,
     * starts progress polling if playing, and installs the seek listener. A position or duration
     * of -1 is shown as 0 and "0:00".
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(Audio51850.this.getString(R.string.no_track));
                resetTitleBlink();

                // Redraws rows so no track appears current while the player is idle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is set or it reads
                    // no_track, so an error or status message already showing is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    seekBar.setProgress(seekPosition != -1 ? seekPosition : 0);
                    setCurrentTime(seekPosition != - 1 ?
                        TimeFormatter.format(seekPosition) : "0:00");

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                        TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second polling; progressUpdater reposts itself only while the
                    // service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                        // Only drags by the user seek. When the service plays another playlist,
                        // the label still follows the thumb but no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    });

                // Final button state follows the service's own playing flag, filtered by
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the connection result arrives later in
        // audioConnection. PLAYER_TYPE is sent as 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.evriren.bestapp.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            // LocalBroadcastManager delivers only broadcasts sent inside this app process, and
            // only between this registration and onStop.
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evriren.bestapp.Audio51850.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On first start the service may not be connected yet, which shows the idle state. After a
        // restart the old audioService reference is still set and is used as-is.
        refreshPlaybackUi();
    }

    @Override
    protected void onDestroy() {

        // cancel(true) may interrupt the fetch thread; nulling the fields keeps late results from
        // finding a pending item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Empty or null messages are dropped. The single Toast object is created once with empty text
     * and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False whenever either side is missing; otherwise the answer comes from isSamePlaylist on the
     * service's current list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) ?
            playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Null is never new. Any other value is new when it differs from lastUrl; for example, with
     * lastUrl null, any non-null URL counts as new.
     */
    private boolean isNewUrl(String urlString) {

        if (urlString == null) {
            return false;
        }

        return !urlString.equals(lastUrl);
    }

    /**
     * False without a cache service or a file name; otherwise checks that a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * -1 means take the foreground colour from the toolbar theme; a theme id of 0 leaves
     * primaryColor unchanged. The secondary colour is derived from the primary when the theme
     * exists and otherwise equals it. Buttons and time labels get the primary tint, the two mode
     * indicators the secondary.
     */
    private void applyToolbarTheme(int color) {

        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
        }

        ImageView playButton;
        playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * postDelayed takes milliseconds, so the progress display updates once a second.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 1000;

    /**
     * Copies the service position into the seek bar and label, then reposts itself only while the
     * service is playing, so a pause or stop ends the chain. It does nothing when the service or
     * seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_INTERVAL);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Sends the manager a LOAD request for AUDIO_DATA with a maximum age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evriren.bestapp.Audio51850.PlaylistManager.action.LOAD",
            null, this, Audio51850_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", AUDIO_DATA);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51850.PlaylistManager.action.SAVE",
            null, this, Audio51850_PlaylistManager.class);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", AUDIO_DATA);

        // The playlist is passed through the manager's static holder, so it must be set before the
        // SAVE request is started.
        Audio51850_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that has the key, id and stored modes, then asks it
     * to fill the list from the four resource arrays and save the result. The answer is
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51850.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio51850_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio51850/playlist_413469_341420_51850";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio51850_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51850_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51850_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51850_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51850_track_types);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", AUDIO_DATA);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The chosen index becomes current in the activity's list before the service receives
            // that list.
            playlist.setCurrentIndex(trackIndex);
        }

        // Without an adapter, or with an index that yields no item, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto start is turned off before the explicit play intent so that only the requested
            // index starts.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forces the title view to be looked up again on the next title update.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Routes control-bar buttons. Previous and next go to the service only when it plays this
     * playlist; otherwise they just move this list's current index and redraw rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play always hands over this list and starts at its current index, or 0 when
                // there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }

                    intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between the two shuffle modes and shows a toast for the new one.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices, such as -1, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks the submenu entries that match the stored modes; an unknown repeat mode falls to the
     * OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();

                int id = mode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll position survives even when the activity is later
        // destroyed.
        savePlaybackState();

        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A playlist still being saved or expanded by the manager is not saved a second time here.
        if (playlistExpandable && !Audio51850_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blinker is stopped here directly, since resetTitleBlink stops it only when
        // currentTimeView is set.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        resetTitleBlink();

        // Unbinds even when the connection was still pending, and clears both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so that the next start looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a spinner is not restored from saved state after a stop.
        hideRefreshSpinner();
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with what
     * the audio service is playing. It runs on a background thread and reads the activity's fields
     * directly, so activity must be set before execute. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        Audio51850 activity;

        @Override
        protected Boolean doInBackground(Object ... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheUpdated = false;

            if (currentPlaylist != null && activity.cacheService != null) {

                // When caching is unavailable, every file check below counts as missing.
                boolean autoCache = CacheSettings.isCacheAvailable();
                boolean autoResume = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isMediaPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item in
                    // this list counts as the current track.
                    AudioItem currentItem = isMediaPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String URL = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(URL)) {

                                CacheItem cacheItem = activity.cacheService.getItem(URL);
                                // A pinned record whose file is missing is marked not downloaded.
                                if (cacheItem.pinned) {

                                    boolean cacheFileExists = autoCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(URL, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cacheFileExists = autoCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheFileExists) {
                                        activity.cacheService.setDownloaded(URL, true);
                                    } else {
                                        activity.cacheService.setStatus(URL, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when auto download is on, and only
                                // for downloadable, non-live items.
                                if (autoResume &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isMediaPlaying || !currentTrack) {
                                        activity.cacheService.setStatus(URL, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left as is.
                            if (isMediaPlaying && currentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setStatus(URL, state);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playback states are
                    // changed.
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String URL = item.uri;

                            if (activity.cacheService.hasItem(URL)) {

                                CacheItem cacheItem = activity.cacheService.getItem(URL);
                                if (cacheItem.pinned) {

                                    boolean cacheFileExists = autoCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheFileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(URL, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean cacheFileExists = autoCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheFileExists) {
                                        activity.cacheService.setDownloaded(URL, true);
                                    } else {
                                        activity.cacheService.setStatus(URL, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            RecyclerView.Adapter adapter;

            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!this.isCancelled() && itemsChanged &&
                activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Back from the system write-settings screen, the stored ringtone action resumes if the
        // permission is now granted and is forgotten otherwise.
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                    pendingPermissionTrack != -1) {
                    checkPermissionThenSetRingtone(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this
        // returns true there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action, then asks the user. OK opens the system write-settings screen for
     * this package with REQUEST_CODE_WRITE_SETTINGS, and any other choice or a cancel clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showConfirmDialog(Audio51850.this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.evriren.bestapp"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * These codes 1, 2 and 3 also serve as the type argument of checkPermissionThenSetRingtone and
     * as the permission request code, and map onto the flags 1, 2 and 4. For example, alarm code 3
     * becomes RINGTONE_ALARM 4.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM = 3;

    /**
     * A granted permission runs the stored action for that code. The pending fields are then
     * cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
        case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtoneType(pendingPermissionTrack, RINGTONE_RINGTONE);
            }

            break;
        case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtoneType(pendingPermissionTrack, RINGTONE_NOTIFICATION);
            }

            break;
        case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtoneType(pendingPermissionTrack, RINGTONE_ALARM);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, the method either shows a rationale dialog first
     * or asks directly, and finishes later in onRequestPermissionsResult. With it, the type code
     * is mapped to its ringtone flag and applied at once.
     */
    private void checkPermissionThenSetRingtone(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(
            this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                showConfirmDialog(Audio51850.this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // The stored type is used as the request code, so
                                // onRequestPermissionsResult can tell which kind of sound was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio51850.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });

                return;
            } else {

                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);

                return;
            }
        }

        switch (type) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE:
                setRingtoneType(index, RINGTONE_RINGTONE);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION:
                setRingtoneType(index, RINGTONE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM:
                setRingtoneType(index, RINGTONE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index, a track that is not a live
     * stream and, for phone ringtones only, telephony. Each failure shows a toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the flag.
     */
    private void setRingtoneType(int index, int ringtoneType) {
        AudioItem item = null;

        boolean okToRun = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

        if (okToRun) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                        this.getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds can be set on any device; only the phone ringtone
                // needs telephony.
                boolean canSetItem = hasTelephony() || ringtoneType != RINGTONE_RINGTONE;

                if (!canSetItem) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Accepts only the flags 1, 2 and 4; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelResId;

        switch (ringtoneType) {
        case RINGTONE_RINGTONE:
            labelResId = R.string.ringtone;
            break;
        case RINGTONE_NOTIFICATION:
            labelResId = R.string.notification_sound;
            break;
        case RINGTONE_ALARM:
            labelResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelResId);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state and current index, to the activity-level preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(SP_LIST_INDEX, index);

                    if (playlist != null) {
                        prefsEditor.putString(SP_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(SP_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Coming back to an expandable playlist resumes ads and follows the manager's last status.
     * EXPANDED expands again, SAVED reloads a copy up to 24 hours old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Audio51850_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. Group 6 is info, 1 ringtone (telephony only), 2 notification
     * sound, 3 alarm sound and 4 share. An invalid index adds nothing.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index set in onCreateTrackContextMenu; -1 marks an entry that
        // belongs to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
        // Ringtone, notification and alarm all follow the same path: the write-settings permission
        // first, then the storage permission, then the ringtone service.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(
                        PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE, trackIndex);
                }
            }

            return true;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION, trackIndex);
                } else {
                    requestWriteSettingsPermission(
                        PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION, trackIndex);
                }
            }

            return true;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM, trackIndex);
                } else {
                    requestWriteSettingsPermission(
                        PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM, trackIndex);
                }
            }

            return true;
        // Shares a text line for the chosen track, falling back to listening_to with the app name
        // when the track yields no text.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                String nowPlayingText;

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        nowPlayingText = buildNowPlayingText(audioItem);

                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appNameId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }

            return true;
        // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
        // details fetch.
        case 6:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        // Download-then-play. It builds a PLAY intent for this track and playlist, with a
        // PendingIntent that reloads AUDIO_DATA, wraps it in a PendingIntent, and passes it to the
        // cache service, or to an AudioCacheService DOWNLOAD intent when not bound, to fire after
        // the download.
        case 11:
            if (this.playlist != null) {
                AudioItem item1 = this.playlist.getItem(trackIndex);

                if (item1 != null && item1.isDownloadable()
                    && !item1.type.isLive()) {

                    int requestId = IdGenerator.next();

                    Playlist currentPlaylist = this.playlist;
                    String title = item1.title;
                    Intent itemIntent = new Intent("com.evriren.bestapp.audio.action.PLAY", null,
                        this, AudioService.class);
                    itemIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", trackIndex);
                    itemIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        itemIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    itemIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio51850_PlaylistManager.getPrefix());

                    if (title != null && !title.isEmpty()) {
                        itemIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio51850_PlaylistManager.createLoadIntent(this, AUDIO_DATA);
                    itemIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                        itemIntent, 0);

                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", item1.uri);
                            serviceIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                    } else {

                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            return true;
        // Plain download with no autoplay, again through the bound cache service or a DOWNLOAD
        // intent.
        case 12:
            if (this.playlist != null) {
                AudioItem item1 = this.playlist.getItem(trackIndex);

                if (item1 != null && item1.isDownloadable() &&
                    !item1.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadItem(item1.uri);
                    } else {
                        Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evriren.bestapp.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }

            return true;
        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (this.playlist != null && cacheService != null) {
                AudioItem item1 = this.playlist.getItem(trackIndex);
                if (item1 != null) {
                    cacheService.cancelDownload(item1.uri);
                }
            }

            return true;
        case 14:
        case 15:
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();

            return true;
        // Pause and stop act only when this track is the current one in the playlist the service
        // is playing.
        case 16:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());

                startService(intent);
            }

            return true;
        case 17:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService(intent);
            }

            return true;
        // Restarts the track's progress. For the track now playing it seeks to 0; for any track it
        // also resets the stored cache progress when a cache service exists, then redraws rows.
        case 18:
            if (audioService != null && playlist != null) {
                boolean updateAdapter = false;

                boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);

                if (playingThisTrack) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }

                    updateAdapter = true;
                } else if (cacheService != null) {

                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                    updateAdapter = true;
                }

                if (updateAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return true;
        // Removes the cached copy through the bound cache service, or with a DELETE intent when it
        // is not bound.
        case 19:
            if (playlist != null) {
                AudioItem item1 = this.playlist.getItem(trackIndex);
                if (item1 != null) {

                    if (cacheService != null) {
                        cacheService.deleteItem(item1.uri);
                    } else {
                        Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);

                        intent.putExtra("com.evriren.bestapp.extra.FROM_URI", item1.uri);
                        startService(intent);
                    }
                }
            }

            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts and dropping the brackets
     * when all three are missing. Remote items also get their uri after a space. With no title,
     * the uri alone is used, with no bracket part. For example, title "Song", artist "A", album
     * "B" gives "Song (A, B)", which is then wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String metaTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                metaTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    metaTitle = metaTitle + " (";
                    if (hasArtist) {
                        metaTitle = metaTitle + artist;
                        metaTitle = hasAlbum ? metaTitle + ", " + album : metaTitle;
                        metaTitle = hasYear ?metaTitle + ", " + year : metaTitle;
                    } else if (hasAlbum) {
                        metaTitle = metaTitle + album;
                        metaTitle = hasYear ? metaTitle + ", " + year : metaTitle;
                    } else if (hasYear) {
                        metaTitle = metaTitle + year;
                    }

                    metaTitle = metaTitle + ")";
                }

                if (item.isRemote()) {
                    if (metaTitle.length() > 0) {
                        metaTitle = metaTitle + " ";
                    }

                    metaTitle = metaTitle + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    metaTitle = item.uri;
                }
            }
        }

        // An empty metaTitle gives an empty result; otherwise it is wrapped in the listening_to
        // string.
        if (metaTitle.length() == 0) {
            return "";
        }
        String nowPlaying = getString(R.string.listening_to, metaTitle);
        return nowPlaying;
    }

    /**
     * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, which is how onCreate tells whether a
        // details fetch was under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog; otherwise the last stored value is not
        // re-saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(EXTRA_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Before the menu exists, the request is remembered in refreshSpinning for onCreateOptionsMenu
     * to replay; once shown, the flag is cleared.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Shuffle entries apply the mode but leave currentHandled false, so the superclass also sees
     * them. Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean currentHandled = false;
        Intent intent = null;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                currentHandled = true;
            } else {
                currentHandled = false;
            }

            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                currentHandled = true;
            } else {
                currentHandled = false;
            }

            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                currentHandled = true;
            } else {
                currentHandled = false;
            }

            break;
        case R.id.share:
            String nowPlaying = "";

            // A track loaded in the service supplies the share text, even from another playlist.
            // Otherwise this list's current item is used, and the app name is the last resort.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle == null || trackTitle.length() == 0 ||
                    trackTitle.equals(getString(R.string.no_track))) {
                } else {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    AppInfo.getAppName(this, appNameId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            currentHandled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt from resources.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            currentHandled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this,
                R.string.no_current_track, Toast.LENGTH_LONG).show();
            currentHandled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(serviceIntent);
            }

            currentHandled = true;
            break;
        default:
            break;
        }

        return currentHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Share is shown as an action or removed. Refresh is kept only when refreshNeeded, and a
     * spinner requested earlier is shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch colour, so the control bar keeps its background; the text colour is
     * applied either way, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * The info dialog gets the stored strings, and each section's heading, line and text are
     * hidden when its value is empty. The progress dialog starts the fetch for pendingItem and
     * posts the result back through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; it
                        // is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask only when isNewUrl says the uri
                // differs from lastUrl; otherwise the dialog opens at once with an empty result.
                if (item.type.isLive()) {

                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        Audio51850StreamInfoCallback listener = new Audio51850StreamInfoCallback(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;
                Audio51850TrackInfoReceiver listener = new Audio51850TrackInfoReceiver(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;

                    try {
                        String filePath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed, so folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ?
                            folder + "/" + filePath : filePath;
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio51850TrackInfoFallback(this, item));
                        }

                        return;
                    }
                }

                // Items that are neither live nor assets have their metadata read from the uri.
                StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                infoTask = streamMetadataTask;

                streamMetadataTask.execute(new String[] {item.uri});
                return;
            }

            // No pending item, for example after a cancel, posts the error callback.
            if (handler != null) {
                handler.post(new Audio51850TrackInfoError(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                })
                .create();
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog
                    // creates it afresh and starts a new fetch.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            return dialog;
        default:
            break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * A non-empty result, compared by reference with LoadResult.empty(), adds the song title after
     * two line breaks and builds the listener and bitrate lines, with status 0 shown as offline.
     * Artist, album and year are always emptied, which hides those sections.
     */
    private void populateTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastInfo;

        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0 ?
                item.title + separator + separator + result.getSongTitle() : item.title;

            String online = getString(result.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcastInfo = online + separator +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from the fetch callbacks. It clears the task at once, then posts the dialog
     * switch to the main-thread handler, replacing the progress dialog with the info dialog
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
