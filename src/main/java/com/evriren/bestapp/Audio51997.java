/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives a bound AudioService
 * through play, pause, stop, previous and next intents, while local broadcasts from that service
 * update the seek bar, time labels, title and play/pause buttons. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio51997_PlaylistManager, whose broadcasts swap the new list in and pass it to the service.
 * Binding and the three receivers are set up in onStart and torn down in onStop. Shuffle and
 * repeat modes persist in shared preferences. Per-track context actions cover track info,
 * ringtone-style sounds, sharing and caching.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * track clicks and context menus, so the adapter calls back into onTrackClick and
 * onCreateTrackContextMenu with a row index.
 */
public class Audio51997 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * A value of -1 means the app name resource has not been looked up yet; onCreate resolves it
     * once through AppInfo, and both share paths use it to build the fallback listening-to line.
     */
    int appNameId = -1;
    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation and compared with
     * the no_track string to decide whether the service's now-playing text may replace the title,
     * or whether a stop should blank it.
     */
    private String statusText;
    /**
     * The swatch color painted behind the music controls; it is only replaced when the swatch
     * callback passes a value other than -1.
     */
    private int toolbarColor;

    /**
     * The permission flow in progress (1 ringtone, 2 notification, 3 alarm) and the track index it
     * applies to. Both stay -1 when nothing is pending, and every grant, denial, cancel or dialog
     * dismissal resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionArg = -1;

    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One reusable toast, so quick successive shuffle or repeat changes replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Foreground color for the play, pause, previous and next icons and the title and time labels;
     * applyThemeColors recomputes it from the toolbar theme or from a swatch color.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Secondary color used for the shuffle and repeat indicators in their inactive state; it
     * starts equal to iconColor and is refined from the toolbar theme in applyThemeColors.
     */
    private int iconTint = 0xdfffffff;

    /**
     * serviceBinding marks a bindService call whose connection callback has not arrived yet, so
     * onStart does not bind twice and onStop still unbinds a bind that is only pending.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    /**
     * Set from the binder when the player connection completes and cleared in onDestroy. It is
     * absent until the bind finishes, so every user checks it for null, and several copy it to a
     * local first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Switches for which context-menu actions are offered; onContextItemSelected checks them
     * again, so a disabled action is ignored even if its entry was selected. showShareMenu
     * controls the toolbar share item instead.
     */
    private boolean showRingtoneAction = true, showNotificationAction = true,
            showAlarmAction = true, showShareAction = true, showShareMenu = true;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep
     * one from being registered twice, and onStop unregisters and nulls each.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The blink runnable applies titleBlinkVisible to the current-time label and then flips it, so
     * successive ticks alternate visible and invisible while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    private BlinkTimer titleBlinker;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and refilled from the trackInfo fields
     * in onPrepareDialog every time the dialog is shown.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. All of these are saved in onSaveInstanceState, so after
     * recreation the dialog is rebuilt with the same content and scroll offset.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The track whose info is being fetched; it is set while dialog 3 is up. If it is present when
     * state is restored, the playlist load in onCreate uses a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog; it is cancelled when dialog 3 is cancelled or
     * the activity is destroyed, and showTrackInfo nulls it once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml against a live stream's uri. When the two are equal,
     * checkStreamMetadata shows the info dialog with an empty result instead of starting a new
     * StreamInfoTask.
     */
    volatile String lastHtml;
    boolean showingTrackInfo;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the material
     * theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * The list the adapter shows. It is replaced whole when the playlist manager broadcasts a load
     * or an expansion, and onServiceConnected can make it the same object as the service's
     * playlist.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Null whenever the menu has no refresh item. updateRefreshMenu then defers through
     * startProgressWhenReady, which onCreateOptionsMenu honors once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set true only on paths where the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that Audio51997_PlaylistManager must
     * expand rather than one built in place. It decides loading in onCreate, reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available; onCreate sets
     * it false, and onServiceConnected and refreshPlaylistAdapter clear it after checking.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Track index from the start intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrack;

    /**
     * Looked up again on every refreshPlaybackUi and nulled in onStop; a null seek bar also ends
     * the progressUpdater loop.
     */
    private SeekBar seekBar;
    /**
     * Created with the activity, on its main thread, so runnables posted here run on the UI thread
     * and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second during playback. A position of -1 calls setProgress(-1),
     * which ProgressBar clamps to its minimum, and shows 0:00. The runnable reposts itself only
     * while isPlaying() is true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService ap = audioService;
            // With no service or no seek bar the loop ends here without rescheduling;
            // refreshPlaybackUi starts it again later.
            if (ap == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = ap.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (ap.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private int rotation = -1;

    /**
     * Creates the connection objects once per instance, so the ServiceConnection passed to
     * bindService in onStart is the same one unbindService receives in onStop. autoPlayTrack
     * starts at -1, meaning no auto-play was requested.
     */
    public Audio51997() {
        super();
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                // The controls are redrawn first, so the seek bar, times and title reflect the
                // service before the playlist reconciliation below.
                refreshPlaybackUi();
                // If the service is already paused on this playlist, blinking starts here, since
                // the receiver only starts it on a Paused broadcast.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
                // A non-empty service list that is the same playlist is adopted, so both sides
                // share one object with its current index and order. A non-empty service list for
                // a different playlist is left in place. Only a null or empty service list gets
                // ours.
                if (playlist != null && audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    if (sp != null && sp.size() != 0) {
                        if (playlist.isSamePlaylist(sp)) {
                            playlist = sp;
                            // The same startIndex = 0 and setAutoStart(false) pair is applied
                            // wherever this activity hands the service a playlist.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(sp);
                            }
                        }
                    } else {
                        // The current playlist on the service is empty, so
                        // set it to the one we have.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // Launch auto-play runs at most once: autoPlayTrack goes back to -1 and
                    // autoPlayPending is cleared after the first attempt. Example: launched with
                    // AutoPlayTrack=3, the first connection calls playTrack(3), and later
                    // reconnections play nothing.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        // Only do it once on startup
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Redraws both indicators from the stored modes now that the service is available.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // As soon as the cache connection exists, the cache service is pointed at
                // audio_cache.dat and this screen's own Audio51997_cache.dat is merged into it.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;

                audioCacheService.setCurrentItem("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio51997_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                pendingLoader = null;
            }
        };

        // Each tick flips the current-time label. showTitleBlink stops the timer and forces the
        // label visible again.
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Supplies the candidate parent activity class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called by the base class to set the layout. audio_main must contain the recycler, because
     * onCreate uses it without a null check, plus the music_controls stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An rgb of -1 means no swatch color, so the controls keep their background. primaryRgb goes
     * on to applyThemeColors, where -1 likewise means derive the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int primaryRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryRgb);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event": the lowercase activity type followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The order matters. The control stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any playlist reaches refreshPlaylistAdapter,
     * and saved state is read before choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51997_activity_title);
        // The controls live in a ViewStub under id music_controls. With setInflatedId(View.NO_ID),
        // the inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when not cached, and each may be absent from the layout,
        // hence the null check before this activity is attached as click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null)
            ibPrev.setOnClickListener(this);
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null)
            ibNext.setOnClickListener(this);
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null)
            ibShuffle.setOnClickListener(this);
        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null)
            ibRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so the frequent notifyDataSetChanged calls do not force the parent to lay out
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);
        // True when the restored state holds an item whose info was being fetched; together with
        // showingTrackInfo it decides the max age of the playlist load below.
        boolean copied = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            copied = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen before the service reconnects and
            // refreshPlaybackUi may replace it.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // Only a fresh launch honors AutoPlayTrack. On recreation savedInstanceState is non-null,
        // and autoPlayTrack keeps the -1 set by the constructor.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is already loading, no new request is made here; its result
        // broadcast is handled by playlistReceiver.
        if (!Audio51997_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51997_track_types,
                    R.array.Audio51997_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists go through the playlist manager. After a restore that was
                // showing or fetching track info, the max age is 0; otherwise it is 86400000 ms,
                // which is 24 × 60 × 60 × 1000, one day.
                startPlaylistLoad(showingTrackInfo || copied ? 0 : 86400000);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // handed to the adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same key, source and id (the class name), so both
                // loading paths describe the same playlist.
                builder.key = "Audio51997/playlist_413469_341420_51997";
                Playlist.PlaylistBuilder filled = builder
                        .withResources(this, R.array.Audio51997_track_files, R.array.Audio51997_track_titles,
                                R.array.Audio51997_track_descriptions,
                                R.array.Audio51997_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from preferences, so the new list matches what the
                // indicators show.
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While a load is running, a restore keeps the saved flags; only a fresh start
            // recomputes whether the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51997_track_types,
                        R.array.Audio51997_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress starts now, or is deferred until
            // the menu item exists.
            if (Audio51997_PlaylistManager.isExpanding(this))
                this.updateRefreshMenu();
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme; a later swatch callback may call
        // applyThemeColors again with a concrete color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable list is re-synced with the manager. An EXPANDED
     * status starts a new expansion, SAVED starts a load with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus pls = Audio51997_PlaylistManager.readStatus(this);
            if (pls == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (pls == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only plain UI state goes into the bundle; onCreate reloads or rebuilds the playlist itself.
     * The scroll offset is read from the live dialog view, so the reopened info sheet lands where
     * the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only while a fetch is pending, so a null on restore means no fetch was in
        // flight.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Each time the screen leaves the foreground, the list scroll row and the playlist's playback
     * state are stored in the activity's private preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When the base class signals a delayed ad load, the ad is loaded again into the same
     * container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each time the menu opens, the submenu entry for the current mode is checked, so the checks
     * follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // -1 means no matching entry, so a mode outside the two listed cases leaves every
                // shuffle entry unchecked.
                int itemId = -1;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                if (itemId != -1) {
                    MenuItem subItem = submenu.findItem(itemId);
                    if (subItem != null)
                        subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, so OFF and any mode not listed check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                if (itemId != -1) {
                    MenuItem subItem = submenu.findItem(itemId);
                    if (subItem != null)
                        subItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is removed entirely when showShareMenu is false; otherwise it is forced
        // onto the toolbar with the share icon.
        boolean showShare = showShareMenu;
        if (!showShare) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh action exists only when needRefreshAction is set. If an expansion began
        // before the menu existed, startProgressWhenReady shows the progress now.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * ret records whether this activity consumed the item. Shuffle entries change the mode but
     * leave ret false, so the superclass also sees them, as it sees unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries do nothing without a local playlist and then fall through to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            // The share text prefers the service's now-playing text, skipped if empty or equal to
            // no_track, and appends the current item's uri for remote items. Without a track on
            // the service it uses the local list's current item, and finally a listening-to line
            // with the app name.
            case R.id.share:
                String nowPlaying = "";
                AudioService ap = audioService;
                if (ap != null && ap.hasTrack()) {
                    String npText = ap.getNowPlayingText();
                    if (npText != null && npText.length() > 0
                            && !npText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, npText);
                    }
                    AudioItem item2 = ap.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                        nowPlaying += (nowPlaying.length() > 0 ? " " : "") + item2.uri;
                } else
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(playingItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                ret = true;
                break;
            // Scroll and playback state are saved before the list is rebuilt through the manager;
            // expandPlaylist also starts the refresh progress.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                ret = true;
                break;
        }
        if (!ret) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. On a grant, the stored
     * track index is applied. The pending pair is cleared in every case, including codes the
     * superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial, so an interrupted request sets
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Binds the player with BIND_AUTO_CREATE, so the service is created if needed, and registers
     * the three local receivers. A second onStart while bound or binding does not bind again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioService = null;
            audioService = new Intent("com.evriren.bestapp.audio.action.START", null,
                    this, AudioService.class);
            audioService.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            bindService(audioService,
                    playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from what is known now. Before the bind completes this is the
        // no-track state, and onServiceConnected redraws.
        refreshPlaybackUi();

    }

    /**
     * Tears down what onStart set up. An expandable list is handed to the manager for saving
     * unless a save is already running. The cached title view and seek bar are dropped, so
     * progressUpdater stops and the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio51997_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Also unbinds when only a bind is pending, because unbindService on the connection given
        // to bindService ends that request as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The info fetch is cancelled and the blinker stopped before super, so no task result or timer
     * tick is delivered to a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track-info sheet and dialog 3 an indeterminate progress dialog shown during
     * the fetch. Both use the managed-dialog calls, so onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView((View) trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save and
                                // restore does not reopen the sheet.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the fetch and removes dialog 3, so
                        // the next showDialog(3) creates a new dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dlg;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * For dialog 2, each optional field (artist, album, year, shoutcast, description) shows its
     * heading, divider and text only when non-empty, so an empty field collapses completely. For
     * dialog 3, preparing the dialog is what starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title string instead.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                View header = null;
                View line = null;
                String text = null;
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoArtist;
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (text != null && text.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoAlbum;
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (text != null && text.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoYear;
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (text != null && text.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoShoutcast;
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (text != null && text.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoDescription;
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (text != null && text.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable because the ScrollView
                        // can only scroll there after the new text has been laid out; this only
                        // runs when a description is present.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {

                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else
        if (dialogId == 3) {
            AudioItem item = null;
            item = pendingItem;
            if (item != null) {
                checkStreamMetadata(item);
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from lastHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * The pending pair is stored first, so the dialog callbacks and onRequestPermissionsResult can
     * find it. If storage write is already granted the sound is set at once; otherwise the system
     * request follows, preceded by an explanation when the platform says a rationale should be
     * shown.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionArg = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this handler. OK requests the
                                // permission with the stored code; Cancel, like dismissing the
                                // dialog, abandons the flow by resetting the pending pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio51997.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        }
                );
            } else {
                // The outcome arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(Audio51997.this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        } else {
            // Codes outside 1 to 3 set nothing but still clear the pending pair.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Starts a background fetch of track info and keeps pendingItem set while it runs. Every
     * outcome removes the progress dialog 3.
     */
    private void checkStreamMetadata(final AudioItem item) {
        TrackInfoCallback listener = new TrackInfoCallback(this, item);
        // Live items are fetched by uri through StreamInfoTask only when the uri differs from
        // lastHtml. Otherwise the sheet opens at once with an empty result, which shows only the
        // title and description.
        if (item.type.isLive()) {
            String content = item.uri;
            if (isNewHtml(content)) {
                pendingItem = item;
                metadataTask = new StreamInfoTask(listener);
                metadataTask.execute(content);
            } else {
                showTrackInfo(item, LoadResult.empty());
            }
        } else {
            pendingItem = item;
            final TrackInfoLoadListener listener2 = new TrackInfoLoadListener(this, item);
            // Asset items are opened from the app's assets, with the playlist folder as prefix
            // when set. Example: folder music and uri a.mp3 open music/a.mp3.
            if (item.isAsset()) {
                metadataTask = new AssetInfoTask(listener2);
                try {
                    String content = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder))
                        content = folder + "/" + content;
                    AssetFileDescriptor afd = getAssets().openFd(content);
                    metadataTask.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                }
            } else {
                // Other non-live items pass the uri to StreamMetadataTask.
                String content = item.uri;
                metadataTask = new StreamMetadataTask(listener2);
                metadataTask.execute(content);
            }
        }
    }

    /**
     * The fetch state is cleared at once; then, on the UI thread, the progress dialog is removed,
     * the info fields are filled and dialog 2 is shown. With a non-empty result, the title gains
     * the stream's song title and the shoutcast block lists status, listeners, peak, maximum and
     * bitrate.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The check against LoadResult.empty() is by reference, so only that exact
                    // object counts as no result.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // Example: item title Radio X with song title Tune becomes Radio X, two
                        // line separators, then Tune. An empty song title keeps just the item
                        // title.
                        trackInfoTitle = loadResult.getSongTitle().length() > 0 ?
                                item.title + crlf + crlf + loadResult.getSongTitle() : item.title;
                        // A status of 0 shows the offline text; any other value shows online.
                        String status = getString(loadResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + crlf;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                loadResult.currentListeners, loadResult.uniqueListeners) + crlf;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                loadResult.peakListeners) + crlf;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                loadResult.maxListeners) + crlf;
                        shoutcast += getString(R.string.metadata_bitrate,
                                loadResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Negative indices are ignored; any other index starts playback through playTrack.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. With an invalid index or no playlist nothing is added. The
     * track-info entry needs an existing item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && isTelephonyAvailable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track index and goes straight to the superclass; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneAction) {
                    // Ringtone, notification and alarm first need write-settings access, then
                    // storage access. Example: on API 23 or later without write-settings, choosing
                    // the alarm entry for track 5 stores (3, 5) and opens the settings screen;
                    // returning with access granted resumes at requestStoragePermission(3, 5)
                    // through onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            // Shares the chosen row's text, or the app-name line when the item yields none; a
            // missing item or playlist shows an error toast instead of sharing.
            case 4:
                if (showShareAction) {
                    String nowPlaying = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(index);
                        if (itemToShare != null) {
                            nowPlaying = buildNowPlayingText(itemToShare);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // Download the track, then play it when the download is done
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(index);
                    if (itemToPlay != null && itemToPlay.isDownloadable() && !itemToPlay.type.isLive()) {
                        // Live streams and non-downloadable items are skipped. Both PendingIntents
                        // get new request codes from IdGenerator, so they do not replace each
                        // other: one reloads Audio51997_playlist.json through the playlist
                        // manager, the other plays this index of this playlist.
                        int id = IdGenerator.next();
                        Intent playIntent = null;
                        Playlist tempPlaylist = playlist;
                        String title = itemToPlay.title;
                        playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                        PendingIntent pi = null;
                        if (tempPlaylist != null)
                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", tempPlaylist.id);
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51997_PlaylistManager.getPrefix());
                        // The title extra is added only when the item has a non-empty title.
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                        Intent loadIntent = Audio51997_PlaylistManager.createLoadIntent(this, "Audio51997_playlist.json");
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent,
                                0));
                        pi = PendingIntent.getService(this,
                                id,
                                playIntent,
                                0);
                        if (pi != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise an explicit DOWNLOAD intent starts the service with the
                            // same uri, auto-play set and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToPlay.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evriren.bestapp.extra.FROM_URI", itemToPlay.uri);
                                intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String error = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Caches without playing; live streams and non-downloadable items are skipped, and
            // without a bound cache service a DOWNLOAD intent with auto-play off is sent.
            case 12:
                if (playlist != null) {
                    AudioItem itemToCache = playlist.getItem(index);
                    if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(itemToCache.uri);
                        } else {
                            Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evriren.bestapp.extra.FROM_URI", itemToCache.uri);
                            intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; without it the selection is
            // consumed with no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(index);
                    if (itemToCancel != null) {
                        audioCacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; any other row is consumed with no effect.
            case 16:
                AudioService ap4 = audioService;
                if (ap4 != null && playlist != null && playlist.isSamePlaylist(ap4.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    ap4.startIndex = 0;
                    ap4.setAutoStart(false);
                    Intent svc = new Intent(ap4.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                return true;

            case 17:
                AudioService ap6 = audioService;
                if (ap6 != null && playlist != null && playlist.isSamePlaylist(ap6.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    ap6.startIndex = 0;
                    ap6.setAutoStart(false);
                    Intent svc = new Intent(ap6.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                return true;

            // Restarts from the beginning. For the current track the service seeks to 0 and the
            // saved cache progress is reset; for another track only the saved progress is reset,
            // which needs the cache service. The list is redrawn only if something changed.
            case 18:
                AudioService ap2 = audioService;
                if (ap2 != null && playlist != null) {
                    boolean ret = false;
                    if (playlist.isSamePlaylist(ap2.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        ap2.startIndex = 0;
                        ap2.setAutoStart(false);
                        ap2.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        ret = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        ret = true;
                    }
                    if (ret) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Removes the cached copy, directly through the bound cache service or through a
            // DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem itemToUncache = playlist.getItem(index);
                    if (itemToUncache != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(itemToUncache.uri);
                        } else {
                            Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evriren.bestapp.extra.FROM_URI", itemToUncache.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 returns from the system write-settings screen. With access now held, the
            // stored action continues with the storage check; otherwise the pending pair is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionArg != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPermissionArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one handler, which tells them apart by its which argument; dismissing
     * the dialog goes to the cancel handler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        Intent svc = null;
        switch (view.getId()) {
            // Play hands the local playlist to the service and plays its current index, or index 0
            // when there is no local playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    svc = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    svc.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
                    svc.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;

            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // move the local current index and redraw the rows, so the choice applies to the next
            // play.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between sequential and shuffle, with a toast naming the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * True whenever a service is bound and its playlist is the same playlist as ours by
     * isSamePlaylist, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService ap = audioService;
        return ap != null && playlist != null && playlist.isSamePlaylist(ap.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the permission counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a reported PHONE_TYPE_NONE makes this false; a missing TelephonyManager counts as
     * available.
     */
    private boolean isTelephonyAvailable() {
        boolean tmAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            tmAvailable = false;
        return tmAvailable;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingPermissionArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse(
                                        "package:com.evriren.bestapp"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                    }
                }
        );
    }

    /**
     * ttl goes to the manager as the maximum age in milliseconds for Audio51997_playlist.json;
     * results return as PlaylistManager broadcasts to playlistReceiver.
     */
    private void startPlaylistLoad(long ttl) {
        Intent intent = new Intent("com.evriren.bestapp.Audio51997.PlaylistManager.action.LOAD", null,
                this, Audio51997_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51997_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 takes iconColor from the toolbar theme's foreground and keeps the previous
     * value if the theme attribute does not resolve; any other value is used as given. iconTint
     * then becomes the theme's secondary color for that base. The main controls and time labels
     * get iconColor, and the shuffle and repeat indicators get iconTint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            iconColor = color;
        }

        iconTint = iconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), iconColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean realPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (realPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (realPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not live, and
     * for the ringtone type a phone radio. The first failure shows a toast, naming the sound type
     * where one applies. If all pass, SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeStr = getRingtoneTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem itemToSet = null;
            if (playlist.isValidIndex(itemIndex)) {
                itemToSet = playlist.getItem(itemIndex);
            }
            if (itemToSet != null) {
                if (itemToSet.type.isLive()) {
                    String typeStr = getRingtoneTypeLabel(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeStr);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    boolean tmAvailable = isTelephonyAvailable();
                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on any device.
                    boolean canRingtoneOnWifi = tmAvailable;
                    if (canRingtoneOnWifi || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The local current index is set even if playback cannot start. Playback begins only when the
     * adapter has an item at that index and the service is bound. trackTitleView is dropped so
     * refreshPlaybackUi accepts the service's now-playing text, and if the bind was lost the play
     * intent itself is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
            startService(svc);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Without a service holding this playlist, the controls are reset: seek bar disabled at 0,
     * both times 0:00, title no_track, blinking stopped, rows redrawn. Otherwise the seek bar
     * range is the track duration, and the title is replaced only when no title view is cached or
     * the current text is null or no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                // During playback this starts the one-second progressUpdater loop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh. User drags seek the service only when it
            // holds this playlist; the time label follows the thumb whenever a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Updates made through setProgress by the updater and the receivers arrive
                    // with fromTouch false and are ignored, so they never seek.
                    if (!fromTouch) {
                        return;
                    }
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String posStr = TimeFormatter.format(progress);
                        setCurrentTimeText(posStr);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index in the activity's private preferences; refreshPlaylistAdapter reads listIndex
     * back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list; 0 is stored then.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // continues pausing.
                    ed.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static shared slot rather than in the intent, so
     * the slot is filled before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51997.PlaylistManager.action.SAVE", null,
                this, Audio51997_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51997_playlist.json");
        Audio51997_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A playlist built without resource items, carrying this screen's key, modes and id, goes into
     * the shared slot. The manager is then asked to fill it from the four resource arrays and save
     * it; the PLAYLIST_EXPANDED broadcast brings it back. The refresh progress starts now, and
     * hideRefreshAction ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51997.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio51997_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51997/playlist_413469_341420_51997";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio51997_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51997_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51997_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51997_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51997_track_types);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51997_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * The adapter is created on first use and later only gets the new playlist; the saved scroll
     * row is then restored. Pending auto-play starts only if the service is stopped, or paused on
     * a different playlist, so playback of this list is never interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio51997));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        AudioService ap = audioService;
        Playlist ourPlaylist = playlist;
        if (ourPlaylist != null && ap != null) {
            // Both requests are consumed once checked, played or not; with no playlist or no
            // service they stay for onServiceConnected. Example: AutoPlayTrack=2 with the service
            // paused on another list starts track 2; paused on this list, nothing starts but the
            // request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = ourPlaylist.isSamePlaylist(ap.getPlaylist());
                if (ap.isStopped() || (ap.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            if (autoPlayPending) {
                boolean samePlaylist = ourPlaylist.isSamePlaylist(ap.getPlaylist());
                if (ap.isStopped() || (ap.isPaused() && !samePlaylist))
                    playTrack(0);
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Starts the refresh progress on the menu item, or defers it until the item exists
    private void updateRefreshMenu() {
        boolean deferred;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }
        startProgressWhenReady = deferred;
    }

    /**
     * Collapses the refresh item if present and cancels any deferred start, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stops the pause blinking and leaves the time label visible; it does nothing before the label
     * has been looked up.
     */
    void showTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    /**
     * The mode preferences live in a named file, apart from the per-activity preferences that
     * savePlaybackState uses for scroll and track.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.evriren.bestapp.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL, and converts it with valueOf; a stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultShuffleMode.name()));
        if (mode == null) {
            Playlist ourPlaylist = playlist;
            AudioService ap = audioService;
            if (ourPlaylist != null)
                mode = ourPlaylist.shuffleMode;
            else if (ap != null)
                mode = ap.getShuffleMode();
            else
                mode = defaultShuffleMode;
        }
        return mode;
    }

    private static Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;

    /**
     * Same scheme as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultRepeatMode.name()));
        if (mode == null) {
            Playlist ourPlaylist = playlist;
            AudioService ap = audioService;
            if (ourPlaylist != null)
                mode = ourPlaylist.repeatMode;
            else if (ap != null)
                mode = ap.getRepeatMode();
            else
                mode = defaultRepeatMode;
        }
        return mode;
    }

    /**
     * The new mode goes to both our list and the service's list, and it is persisted. The
     * service's list is shuffled as well unless hasSameOrder(playlist) holds; with no local
     * playlist it is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        AudioService ap = audioService;
        if (ap != null)
            otherPlaylist = ap.getPlaylist();
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !otherPlaylist.hasSameOrder(playlist) : true))
                otherPlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Persisted with commit, so getShuffleMode returns the new mode at once and on
                // later launches.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0)
            showToast(displayMessage);
    }

    /**
     * The service gets the mode through its own setter, and the local playlist gets it directly in
     * its field; then the indicator, the preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
        AudioService ap = audioService;
        if (ap != null)
            ap.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0)
            showToast(displayMessage);
    }

    /**
     * statusText records the text even when no title view exists yet, so it survives until a view
     * can show it or the state is saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label is looked up lazily and cached; a layout without it simply shows nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Off shows the shuffle icon in the secondary iconTint; on keeps the current drawable and uses
     * the full iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        int tintColor = 0;
        if (img != null) {
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconTint;
                    break;

                case SHUFFLE:
                    tintColor = iconColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconTint;
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in iconTint, ALL_TRACKS the repeat icon in iconColor, and
     * ONE_TRACK the repeat-one icon in iconColor; the final SRC_IN filter decides the color shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        int tintColor = 0;
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconTint;
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconColor;
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = iconColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconTint;
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With a title, the text is the title followed by the non-empty fields among artist,
     * albumArtist and genre in parentheses, comma-separated, plus the uri for remote items.
     * Without a title it is just the uri. Example: title Song, artist A, genre Pop gives
     * listening_to applied to Song (A, Pop). An item with neither yields an empty string, which
     * callers replace with the app-name line.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingSuffix = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artistTitle = item.artist;
            String albumArtistTitle = item.albumArtist;
            String genreTitle = item.genre;
            boolean hasAlbum = artistTitle != null && artistTitle.length() > 0;
            boolean hasArtist = albumArtistTitle != null && albumArtistTitle.length() > 0;
            boolean hasGenre = genreTitle != null && genreTitle.length() > 0;
            nowPlayingSuffix = item.title;
            if (hasAlbum || hasArtist || hasGenre) {
                nowPlayingSuffix += " (";
                if (hasAlbum) {
                    nowPlayingSuffix += artistTitle;
                    if (hasArtist)
                        nowPlayingSuffix += ", " + albumArtistTitle;
                    if (hasGenre)
                        nowPlayingSuffix += ", " + genreTitle;
                } else
                if (hasArtist) {
                    nowPlayingSuffix += albumArtistTitle;
                    if (hasGenre)
                        nowPlayingSuffix += ", " + genreTitle;
                } else
                if (hasGenre) {
                    nowPlayingSuffix += genreTitle;
                }
                nowPlayingSuffix += ")";
            }
            if (item.isRemote())
                nowPlayingSuffix += (nowPlayingSuffix.length() > 0 ? " " : "") + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingSuffix = item.uri;
        }
        return nowPlayingSuffix.length() > 0 ? getString(R.string.listening_to, nowPlayingSuffix) : "";
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        AudioService ap = audioService;
        if (ap != null && newPlaylist != null) {
            Playlist apPlaylist = ap.getPlaylist();
            if (apPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match ours but is the same playlist as the new
                // one, the service's current track is carried over. Its index is reused if the
                // item there is still the service's current item; otherwise the item is looked up
                // in the new list by identity, then by uri.
                if (!apPlaylist.matches(playlist)) {
                    // A service holding an unrelated playlist keeps it; this return also skips
                    // setPlaylist below.
                    if (!apPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: the service is at index 4 but that item is not its current item; if
                    // the current item sits at index 7 of the new list, the new list's index
                    // becomes 7.
                    int apIndex = apPlaylist.getCurrentIndex();
                    if (apIndex == -1 || !AudioItem.areSame(apPlaylist.getItem(apIndex), ap.getCurrentItem())) {
                        AudioItem currentItem = ap.getCurrentItem();
                        if (currentItem != null) {
                            apIndex = newPlaylist.indexOf(currentItem);
                            // If that doesn't find it, search for the file name
                            if (apIndex == -1) {
                                apIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            apIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(apIndex))
                        newPlaylist.setCurrentIndex(apIndex);
                }
                // The new list takes over the service's playback state, so the swap does not reset
                // the state recorded on the list.
                newPlaylist.playbackState = ap.getPlaybackState();
            }
            // Reached when the service had no list, or after the carry-over; the new list replaces
            // the service's list.
            ap.setPlaylist(newPlaylist);
            ap.startIndex = 0;
        }
    }

    /**
     * Every broadcast is ignored while the service does not hold this playlist, so a service
     * playing another list never changes these controls. STATE_CHANGED maps the service state to
     * buttons, seek bar, blinking and title, then redraws the rows. POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state = null;
            int position = -1;
            AudioService ap = null;
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        ap = audioService;
                        if (ap != null)
                            setTrackTitle(ap.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Paused starts the blinking time label; Preparing, Playing and Stopped end it
                    // through showTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        // On Stopped, the title is blanked unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }
                // Rows are redrawn after every state change, so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a real title is showing, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    ap = audioService;
                    if (ap != null) {
                        AudioService.PlaybackState playbackState = ap.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                String detailText = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (detailText != null) {
                    setTrackTitle(detailText);
                }
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evriren.bestapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's shared playlist, apply the stored modes, sync it
     * into the service and redraw. Only LOADED saves it back and restores paused blinking, and
     * only EXPANDED ends the refresh progress. NOT_LOADED falls back to expanding from resources,
     * and ERROR ends the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService ap = audioService;
                // isPlaying is computed from the old list, before playlist is replaced: true when
                // the service has no list or holds the same playlist as ours.
                boolean isPlaying = ap != null
                        && (ap.getPlaylist() == null || ap.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist newPlaylist = Audio51997_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service had no list, or held this playlist before the swap, the new
                    // list is set on it even if syncServicePlaylist returned early.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    ap = audioService;
                    if (ap != null && isPlayingThisPlaylist() &&
                            ap.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                AudioService ap = audioService;
                boolean isPlaying = ap != null
                        && (ap.getPlaylist() == null || ap.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist newPlaylist = Audio51997_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.evriren.bestapp.Audio51997.PlaylistManager.broadcast.ERROR".equals(action)) {
                String detailText = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (detailText != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(detailText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * doInBackground runs off the UI thread and reconciles cache records with the files and the
     * player. onPostExecute runs on the UI thread and redraws the rows only if a record changed
     * and the task was not cancelled. The task reads activity fields directly, so activity must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio51997 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object ret) {
            Boolean temp = (Boolean)ret;
            if (!isCancelled()) {
                if (temp && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist's tracks in line with the files and the player
        @Override
        protected final Object doInBackground(Object items[]) {
            AudioService ap = null;
            if (activity.playlist == null)
                return new Boolean(false);
            if (activity.audioCacheService == null)
                return new Boolean(false);

            boolean enabled = CacheSettings.isCacheAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            ap = activity.audioService;
            boolean ret = false;

            if (ap != null) {
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(ap.getPlaylist());
                // When the service holds another list, curItem is AudioItem.empty(), so no row
                // counts as the current track.
                AudioItem curItem = isCurrentPlaylist ? ap.getCurrentItem() : AudioItem.empty();
                int nbTracks = activity.playlist.size();
                for (int i = 0; i < nbTracks && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(curItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Pinned records are only downgraded: if caching is unavailable or the
                            // file is missing, they are marked not downloaded.
                            if (cacheItem.pinned) {
                                boolean foundFile = enabled && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!foundFile) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    ret = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean foundFile = enabled &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (foundFile) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, QUEUED tracks that are downloadable and not
                            // live start downloading. PLAYING or STREAMING records for anything
                            // but the service's current track become STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive())
                                    activity.audioCacheService.downloadItem(item.uri);
                            } else
                            if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    ret = true;
                                }
                            }
                        }
                        // Only the service's current track on this playlist gets a live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (!isCurrentPlaylist || !isCurrentTrack)
                            continue;
                        if (ap.isPlaying()) {
                            activity.audioCacheService.setStatus(uri,
                                    ap.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            ret = true;
                        } else
                        if (ap.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            ret = true;
                        }
                    }
                }
            } else {
                // Without a bound player only the file checks run, and play states are left as
                // they are.
                int nbTracks = activity.playlist.size();
                for (int i = 0; i < nbTracks && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean foundFile = enabled && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!foundFile) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    ret = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean foundFile = enabled &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (foundFile) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(ret);
        }
    }

    /**
     * A static nested class that holds the activity explicitly. onResult forwards to
     * showTrackInfo; onError stores html in lastHtml only for call states -3 and -1, so isNewHtml
     * later treats an equal value as already seen.
     */
    static final class TrackInfoCallback implements StreamInfoTask.Callback {

    	TrackInfoCallback(final Audio51997 audioActivity1, final AudioItem item1) {
    		audio = audioActivity1;
    		item = item1;
    	}

    	@Override
    	public final void onResult(LoadResult result) {
    		audio.showTrackInfo(item, result);
    	}
	
    	@Override
    	public final void onError(String html, int callState) {
    		if (callState == -3 || callState == -1) {
    			audio.lastHtml = html;
    		}		
    	}
	
    	final Audio51997 audio;
    	final AudioItem item;
    }

    /**
     * Posted to the handler when there is no item to fetch; it removes the progress dialog and
     * shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

    	TrackInfoErrorRunnable(final Audio51997 audioActivity1) {
    		audio = audioActivity1;
    	}
	
    	@Override
    	public final void run() {
    		audio.removeDialog(3);
    		Toast.makeText(audio, R.string.unable_to_get_track_info,
    				Toast.LENGTH_LONG).show();
    	}
	
    	final Audio51997 audio;
    }
}
