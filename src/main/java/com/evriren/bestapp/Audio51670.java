/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView and binds to AudioService for
 * playback. It controls playback by starting that service with action intents, and it follows the
 * service's state through local broadcasts that are registered between onStart and onStop. The
 * playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, it goes
 * through the Audio51670_PlaylistManager service, which loads, expands and saves it as JSON and
 * reports results by broadcast. Shuffle and repeat modes are stored in a private preferences file
 * and pushed to both the local playlist and the service's playlist. Per-track context actions set
 * ringtones, share, show track info through dialogs 3 and 2, or drive AudioCacheService; ringtone
 * actions first pass the write-settings and storage permission steps, carrying the request in
 * pendingRequestCode and pendingTrackIndex.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

/** audio player screen */
public class Audio51670
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * The value -1 marks the name id as not yet resolved; onCreate fills it from AppInfo once per
     * instance. Both share paths use it to build a fallback "listening to" text from the app name
     * when no track text can be formed.
     */
    int appNameId = -1;
    /**
     * Asks for track 0 to be played once the playlist and service are both ready. onCreate resets
     * it to false; refreshAdapter and onServiceConnected act on it and clear it after they have
     * acted.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the activity hands out a non-configuration instance, and reset to false in
     * every onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own view of the tracks. It stays null until it is built from resources or
     * delivered by the playlist manager, and onServiceConnected may swap it for the service's
     * instance when both are the same playlist. Most handlers therefore check it for null before
     * use.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheRequest;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after layout; showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the content of dialog 2. showTrackInfoFields fills them,
     * onSaveInstanceState saves them, onCreate restores them, and onPrepareDialog shows only the
     * sections whose string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The last text given to setTrackTitle, which includes error messages from ERROR broadcasts.
     * It is saved across recreation. When it differs from the no_track string, the receivers treat
     * an earlier message as still on screen and avoid overwriting it.
     */
    private String statusText;

    /**
     * The track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so after recreation a non-null value makes onCreate treat track info as showing
     * and skip forcing a fresh playlist load. showTrackInfo, the dialog 3 cancel handler and
     * onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, if any. onDestroy cancels it, and so does cancelling dialog 3,
     * so a late result is not delivered for a screen that is gone.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI for which live info is not fetched again: isNewHtml returns false when the URI
     * equals this value. It is saved and restored under its bundle key.
     */
    volatile String lastBadHtml;

    /**
     * Obtained from the binder in serviceConnection and dropped in onDestroy. It stays null until
     * binding completes, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Set when bindService is called, before the connection arrives. onStop unbinds if either this
     * flag or serviceBound is set and then clears both, so each onStart binds exactly once.
     */
    private boolean serviceBindRequested = false;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * The three receivers are non-null only while registered with localBroadcastManager: onStart
     * creates and registers them, and onStop unregisters them and sets them back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound through cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an explicit action intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;

    /**
     * Switches that gate each context menu entry and the toolbar share action. The menu builders
     * check them, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays, and also saved across
     * recreation. When true, the playlist goes through the manager: it is loaded from JSON, saved
     * on stop, and rechecked on restart.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action, whose action view is expanded while the manager is expanding the
     * playlist. It is null when the menu has not been created yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation when this is set, and stopRefreshAnimation clears
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState
     * look up its fields and scroll view.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK button and cancel clear it, and
     * onSaveInstanceState writes it so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    // Player controls
    private SeekBar seekBar;
    /**
     * Cached control views. The setters look them up lazily when they are null. onStop nulls
     * trackTitleText and seekBar, so the next use re-finds them, and setting seekBar to null also
     * ends the progressUpdater loop.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase for the current-time label. Each blinker tick applies this value and then flips
     * it, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that built the activity. Track info
     * results and fallbacks are handed back to the UI through it.
     */
    private final Handler handler = new Handler();

    /**
     * A single Toast reused by showToast, so rapid mode toggles replace the text shown instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Placeholder colours until applyThemeColors replaces them with the toolbar theme's foreground
     * colour and secondary colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Rotation of the default display, read in onCreate when a display is available; -1 until
     * then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start, with -1 meaning
     * none. refreshAdapter or onServiceConnected uses it once and resets it to -1, so the same
     * extra is not replayed.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs setContentView(), so the view lookups below depend on this call
        // coming first.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51670_activity_title);

        // The controls stub is inflated with the music_controls layout. A NO_ID inflated id lets
        // the inflated root keep the id from its own layout instead of taking the stub's id. If
        // inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control button sends its clicks to onClick, which tells them apart by view id.
        // Missing buttons are skipped, so a layout without, say, the shuffle indicator still
        // works.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // needLoad decides whether the JSON load uses a one-day age limit. showTrackInfo records
        // whether a track info dialog or fetch is being restored, which suppresses that limit.
        boolean needLoad = false;
        boolean showTrackInfo = false;

        // get a reference to the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Item changes never resize the RecyclerView itself, so layout can skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // This branch runs only on recreation. It restores the dialog state, the status text and
        // the refresh flags written by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // restore member variables
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
            {
                // A fetch that was in progress counts as track info showing, so the playlist load
                // below passes 0 instead of the one-day limit.
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                // Puts the last status or error text back on the title view, which recreation
                // would otherwise reset.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on a fresh start, so a rotation does not start the requested track a second
        // time.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle, this activity chooses the playlist source itself. When the
        // manager is busy, its broadcasts will deliver the playlist instead.
        if (!Audio51670_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A load is treated as needed only when no track info dialog is showing or being
            // restored.
            needLoad = !this.showingTrackInfo && !showTrackInfo;

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51670_track_types,
                    R.array.Audio51670_track_files);

            if (this.playlistExpandable)
            {
                // we need a refresh action on the menu
                this.needRefreshAction = true;

                // try to load the playlist from json
                loadPlaylist(needLoad ? 24 * 60 * 60 * 1000 : 0);
            }
            else
            {
                // not programmed to expand the list via the action bar
                // get the playlist without loading it from json
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist with the same key, source and id, so both
                // routes produce a playlist under one identity.
                builder.key = "Audio51670/playlist_413469_341420_51670";

                builder = builder.withResources(this,
                        R.array.Audio51670_track_files,
                        R.array.Audio51670_track_titles,
                        R.array.Audio51670_track_descriptions,
                        R.array.Audio51670_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so the user's last shuffle and repeat choice
                // carries over to a freshly built playlist.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is this class's fully qualified name.
                builder.id = this.getClass().getName();

                this.playlist = builder.build();
                // The first call creates the adapter. It also restores the saved scroll position
                // and handles any pending autoplay.
                refreshAdapter();
            }
        }
        else
        {
            // the playlist manager is still running - waiting for the broadcast

            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation both flags come from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio51670_track_types,
                        R.array.Audio51670_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // we need the refresh progress icon
            if (Audio51670_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet at this point, so this only sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // volume should control audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad for this activity
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is read only when a default display is available; otherwise it stays -1.
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);

    } // end onCreate()

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch here stops it from posting dialog work for a destroyed activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;

        this.audioService = null;

        // Stops blinking so the timer does not keep toggling a view that is gone.
        if (this.blinker != null)
        {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start, so a changed player type preference takes effect when the user
        // returns.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already requested, which gives at most one pending
        // bind per start.
        if (!this.serviceBound)
        {
            if (!this.serviceBindRequested)
            {
                this.serviceBindRequested = true;

                Intent service = new Intent("com.evriren.bestapp.audio.action.START", null,
                        this, AudioService.class);

                // Player type 0 is sent with the START action. The play action in onClick and the
                // download-and-play intent carry the same 0.
                service.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                bindService(service, this.serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // Listens for service state, position, now-playing text, track change and error
        // broadcasts. All of them pass through AudioServiceReceiver, which ignores them unless the
        // service holds this playlist.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
                        filter);
            }
        }

        // Registered for the ringtone service's set and error results.
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver,
                        filter);
            }
        }

        // Registered for every manager outcome: loaded, not loaded, saved, expanded, and error.
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        filter);
            }
        }

        // Until the service connects, this shows the idle state: seek bar disabled, times 0:00,
        // and the no_track title.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves only expandable playlists, and only while the manager is not already saving or
        // expanding; an expand saves itself because of SAVE_AFTER_EXPANDING.
        if (this.playlistExpandable)
        {
            if (!Audio51670_PlaylistManager.isSavingOrExpanding(this))
            {
                // save the playlist
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding happens whenever a bind was requested, completed or not.
        if (this.serviceBound || this.serviceBindRequested)
        {
            // Unbinding also covers a bind that was requested but never connected, and clearing
            // both flags lets the next onStart bind again.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These cached views are dropped so they are looked up fresh after restart. A null seekBar
        // also stops the progressUpdater loop from rescheduling.
        this.trackTitleText = null;

        this.seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady; onCreate starts the
        // animation again if the manager is still expanding.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio51670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onClick(View view)
    {
        // The buttons are told apart by view id; the play button hands this screen's playlist to
        // the service before asking it to play.
        if (view == null) return;

        int buttonId = view.getId();

        if (buttonId == R.id.play)
        {
            if (this.audioService != null)
            {
                // The service receives this playlist first, so the TRACK_INDEX below refers to
                // this list. With no playlist, index 0 is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                Intent service = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());

                service.putExtra("com.evriren.bestapp.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);

                service.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                startService(service);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (buttonId == R.id.pause)
        {
            if (this.audioService != null)
            {
                Intent service = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                startService(service);
            }
        }
        else if (buttonId == R.id.stop)
        {
            if (this.audioService != null)
            {
                Intent service = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(service);
            }
        }
        else if (buttonId == R.id.prev)
        {
            // When the service is playing this playlist, the service steps back. Otherwise only
            // the local selection moves, and the list is redrawn to show the new current track.
            if (isCurrentPlaylistPlaying())
            {
                Intent service = new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass());
                startService(service);
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.next)
        {
            // Same split as prev: the service advances when it holds this playlist; otherwise the
            // local playlist advances with a MANUAL reason and the list is redrawn.
            if (isCurrentPlaylistPlaying())
            {
                Intent service = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                startService(service);
            }
            else if (this.playlist != null)
            {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.indicator_shuffle)
        {
            // toggle shuffle
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Shuffle has two states: SEQUENTIAL turns into SHUFFLE, and every other mode turns
            // into SEQUENTIAL. The matching toast text is passed along.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat)
        {
            // toggle repeat
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, two taps from
            // OFF end on ALL_TRACKS with the "repeating all songs" toast.
            switch (repeatMode)
            {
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
        }
    }

    @Override
    public void onTrackClick(final int index)
    {
        // A negative index such as RecyclerView.NO_POSITION (-1) is ignored instead of being
        // passed to playTrack.
        if (index < 0) return;

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Group ids encode the action and item ids encode the track index: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. For
        // example, a long press on track 4 gives items whose getItemId() is 4.
        AudioItem item = null;

        // No menu is built for an invalid index or a missing playlist, so the handlers never
        // receive an out-of-range position from this menu.
        if (this.playlist == null || !this.playlist.isValidIndex(index))
        {
            return;
        }

        item = this.playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneMenuEnabled)
        {
            // The ringtone entry appears only on devices that report telephony; setRingtone checks
            // this again for the ringtone type.
            if (hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (this.notificationMenuEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled)
        {
            // add share menu item
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the inflated menu.
        if (this.shareActionEnabled)
        {
            // get menu item - sharing
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                // always show the share action if enabled
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // no sharing
            // remove the menu item
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. An animation requested before
        // this point is started now that the item exists.
        if (this.needRefreshAction)
        {
            // we need the refresh action
            // this will start the progress animation if we're expanding
            // the playlist
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // no refresh - remove the menu item
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the ad into the same content layout that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // choose a shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                // get menu item - shuffle mode off or on
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // choose a repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                // Same approach for repeat. For example, a stored "ONE_TRACK" checks
                // repeat_mode_single.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // get menu item - repeat mode off or single or all
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // consumed starts true. Cases that clear it pass the item on to the base class as well.
        boolean consumed = true;
        String shareBaseString = "";
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent service = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(service);
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // The shuffle radio items leave consumed false, so the base class also handles the
            // selection after the mode has been applied.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // let the superclass see the selection too
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // let the superclass see the selection too
                consumed = false;
                break;

            // Each repeat choice is applied only when a playlist exists; without one the item goes
            // to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            // Saves the list position and playback state before the manager rebuilds the playlist.
            case R.id.refresh:
                // save the playback state
                savePlaybackState();

                // expand the playlist
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Prefers the service's now-playing text. For example, text "Song A" on a remote
                // item gives the listening_to string for "Song A" followed by a space and the
                // item's URI. The no_track placeholder is skipped.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareBaseString = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote())
                    {
                        if (shareBaseString.length() > 0)
                        {
                            shareBaseString += " ";
                        }

                        shareBaseString += item2.uri;
                    }
                }
                else if (this.playlist != null)
                {
                    // Without a track in the service, the playlist's current item is used,
                    // formatted by formatNowPlaying; a current index of -1 leaves the text empty.
                    int currentIndex = this.playlist.getCurrentIndex();

                    if (currentIndex != -1)
                    {
                        AudioItem item2 = this.playlist.getCurrentItem();
                        shareBaseString = formatNowPlaying(item2);
                    }
                }

                // An empty result is replaced with the listening_to string applied to the app
                // name, so the share never sends empty text.
                if (shareBaseString.length() == 0)
                {
                    // don't send a message with an empty string
                    // just use the title of this activity
                    shareBaseString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, this.appNameId));
                }

                Intent sharingIntent =
                        new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareBaseString);

                startActivity(sharingIntent);
                break;

            default:
                consumed = false;
                break;

        }

        // Unconsumed items are passed on to the base class; consumed ones return true here.
        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set by onCreateTrackContextMenu, and -1 marks an item
        // that carries no track, which goes to the base class.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem item2 = null;

        switch (item.getGroupId())
        {
            // Track info runs in two steps. The item is remembered, and showDialog(3) makes
            // onPrepareDialog start the fetch; the fetch ends in showTrackInfo, which swaps in
            // dialog 2.
            case 6:
                // clicked context menu item to view track info
                if (this.playlist != null)
                {
                    item2 = this.playlist.getItem(position);

                    if (item2 != null)
                    {
                        item2.type.isLive();

                        // save track info
                        this.pendingTrackInfoItem = item2;

                        // show progress dialog while getting track info
                        showDialog(3);
                    }
                }
                break;

            // Setting a sound first needs the write-settings permission, then storage. Both paths
            // record the action id and position as the pending request. The selection counts as
            // handled even while the user is still answering a permission prompt.
            case 1:
                if (this.ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        // call sub method to request/obtain storage permissions if necessary
                        ensureStoragePermission(1, position);
                    }
                    else
                    {
                        // need write settings permission
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        // call sub method to request/obtain storage permissions if necessary
                        ensureStoragePermission(2, position);
                    }
                    else
                    {
                        // need write settings permission
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        // call sub method to request/obtain storage permissions if necessary
                        ensureStoragePermission(3, position);
                    }
                    else
                    {
                        // need write settings permission
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Shares a track's formatted text, falling back to the app-name text. A toast explains
            // when the playlist or item is missing, and the selection then falls through to the
            // final return true.
            case 4:
                if (this.shareMenuEnabled)
                {
                    AudioItem item3 = null;
                    Intent intent = null;

                    if (this.playlist != null)
                    {
                        item3 = this.playlist.getItem(position);

                        if (item3 != null)
                        {
                            String sharingText = formatNowPlaying(item3);

                            if (sharingText.length() == 0)
                            {
                                // don't send a message with an empty string
                                // just use the title of this activity
                                sharingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.appNameId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    sharingText);
                        }
                        else
                        {
                            // no valid selected item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download then play. The PLAY intent is wrapped as a PendingIntent and handed to the
            // cache service, which fires it once the file is downloaded. Only downloadable,
            // non-live items qualify.
            case 11:
                // download and play
                if (this.playlist != null)
                {
                    item2 = this.playlist.getItem(position);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. Intents
                        // that differ only in extras would otherwise resolve to the same
                        // PendingIntent and overwrite one another.
                        int pendingPlayId = IdGenerator.next();

                        Playlist playlistCopy = this.playlist;
                        String title = item2.title;

                        // create the play intent
                        Intent playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null)
                        {
                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }

                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51670_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                        }

                        // add intent to reload playlist manager if missing
                        Intent loadIntent = Audio51670_PlaylistManager.createLoadIntent(this,
                                "Audio51670_playlist.json");
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // wrap it in a pending intent
                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, pendingPlayId,
                                        playIntent, 0);

                        if (pendingPlayIntent != null)
                        {
                            // When the cache service is bound, it is called directly. Otherwise it
                            // is started with a DOWNLOAD intent carrying the same URI, autoplay
                            // flag and play intent.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(item2.uri, false, true,
                                        pendingPlayIntent);
                            }
                            else
                            {
                                // start audio cache service
                                Intent cacheServiceIntent2 = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheServiceIntent2.putExtra("com.evriren.bestapp.extra.FROM_URI", item2.uri);
                                cacheServiceIntent2.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                cacheServiceIntent2.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);

                                startService(cacheServiceIntent2);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Downloads without playing; live or non-downloadable items fall through to the final
            // return true without action.
            case 12:
                // download (now)
                if (this.playlist != null)
                {
                    item2 = this.playlist.getItem(position);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.downloadItem(item2.uri);
                        }
                        else
                        {
                            // start audio cache service
                            Intent cacheServiceIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheServiceIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", item2.uri);
                            cacheServiceIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);

                            startService(cacheServiceIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs both a playlist and a bound cache service; there is no start-intent
            // fallback here.
            case 13:
                // cancel download
                if (this.playlist != null && this.audioCacheService != null)
                {
                    item2 = this.playlist.getItem(position);

                    if (item2 != null)
                    {
                        this.audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;

            // Play and resume share one path; both go through playTrack with this position.
            case 14:
                // play
            case 15:
                // resume
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause acts only when the service holds this playlist and the position is its current
            // track. Auto-start is turned off before the pause action is sent.
            case 16:
                // pause
                if (this.audioService != null && this.playlist != null)
                {
                    boolean tryPause = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    tryPause = tryPause && this.playlist.isCurrentIndex(position);

                    if (tryPause)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent service = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(service);

                        return true;
                    }
                }
                break;

            // Stop uses the same guard as pause: the service must hold this playlist and the
            // position must be the current index.
            case 17:
                // stop
                if (this.audioService != null && this.playlist != null)
                {
                    boolean tryStop = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    tryStop = tryStop && this.playlist.isCurrentIndex(position);

                    if (tryStop)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent service = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(service);

                        return true;
                    }
                }
                break;

            // Clearing the resume point does two things: it rewinds the player when this is the
            // playing track, and it zeroes the cache service's saved progress for the URI. The
            // list is redrawn only if either step applied.
            case 18:
                // clear resume point
                if (this.audioService != null && this.playlist != null)
                {
                    boolean tryClear = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        tryClear = true;

                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        // reset the player
                        this.audioService.seekTo(0);
                    }

                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        tryClear = true;
                    }

                    if (tryClear)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file for the item, directly when the cache service is bound, or
            // by starting it with a DELETE intent otherwise.
            case 19:
                // delete
                if (this.playlist != null)
                {
                    item2 = this.playlist.getItem(position);

                    if (item2 != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteItem(item2.uri);
                            return true;
                        }
                        else
                        {
                            // start audio cache service
                            Intent cacheServiceIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheServiceIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", item2.uri);

                            startService(cacheServiceIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Known groups that reach this point through break, such as a disabled menu or a missing
        // playlist, still report the selection as handled.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared checker decides whether the parent screen is reachable under the "material"
        // check.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // remember the list position and playback state
        savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Stored only while a fetch is pending; onCreate reads its presence as a sign that track
        // info is showing.
        if (this.pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);

        // The flag is written in both branches. The scroll offset is captured from the dialog's
        // ScrollView only while the dialog shows.
        if (this.showingTrackInfo)
        {
            bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

            if (this.trackInfoView != null)
            {
                View view = this.trackInfoView.findViewById(R.id.scrollview);

                if (view != null)
                {
                    this.trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        else
        {
            bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // restore View state
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked on restart, using the status the manager last
        // recorded.
        if (this.playlistExpandable)
        {
            AdLoader.resume();

            // determine playlist status
            PlaylistStatus status = Audio51670_PlaylistManager.readStatus(this);

            // An EXPANDED status runs the expansion again, and a SAVED status reloads JSON no
            // older than 1000*60*60*24 = 86,400,000 ms, which is one day.
            if (status == PlaylistStatus.EXPANDED)
            {
                // expand the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // reload the saved playlist, at most a day old
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                // interrupt the pending request
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the action ids passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. The pending track index stored earlier selects the track to use.
        switch (requestCode)
        {
            case 1:
                // Granted means at least one result, with the first equal to PERMISSION_GRANTED;
                // an empty result array, which Android returns for an interrupted request, does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending request
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while that
        // info is fetched.
        switch (id)
        {
            case 2:
                // inflate view for a dialog showing track info
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
                // restoring the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;

            case 3:
                // return progress dialog for downloading track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch, forgets the pending item and
                // removes the managed dialog. Without an active task it does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog(2). Sections whose string is empty have their heading, divider
        // and text set to GONE, so the dialog shows only fields that have data.
        if (id == 2)
        {
            // track info dialog
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // show the title
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty or null title falls back to the track_has_no_title string.
                    String trackTitle = this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(trackTitle);
                }

                View heading, line;
                TextView text;

                // show the artist
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null &&
                    this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // show the album
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // show the year
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // show shoutcast info
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // show the desription
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // set the scroll position from last onSaveInstanceState
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted because the ScrollView has not laid out its new
                            // text yet; scrolling before layout would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.pendingTrackInfoItem;

            if (item != null)
            {
                // Live streams are queried for stream info unless their URI equals lastBadHtml; in
                // that case the dialog goes straight to an empty result.
                if (item.type.isLive())
                {
                    // try to get live info some other way
                    if (isNewHtml(item.uri))
                    {
                        this.pendingTrackInfoItem = item;

                        Audio51670StreamInfoCallback callback = new Audio51670StreamInfoCallback(this, item);

                        StreamInfoTask task = new StreamInfoTask(callback);

                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // no luck getting info and we don't want to do it again
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = item;

                    Audio51670TrackInfoReceiver callback = new Audio51670TrackInfoReceiver(this, item);

                    // Asset tracks are opened as an AssetFileDescriptor. For example, with folder
                    // "audio" and URI "a.mp3", the file opened is "audio/a.mp3"; a null or empty
                    // folder leaves the URI unchanged.
                    if (item.isAsset())
                    {
                        // item is a local asset
                        AssetInfoTask task = new AssetInfoTask(callback);

                        this.trackInfoTask = task;

                        try
                        {
                            String fileName = item.uri;
                            String cacheFolder = this.playlist != null ? this.playlist.folder : null;

                            if (cacheFolder != null && !"".equals(cacheFolder))
                            {
                                // because of the way we access the asset as an AssetFileDescriptor
                                // we have to prepend the folder name to the filename
                                fileName = cacheFolder + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);

                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // unable to obtain metadata
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio51670TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // item is a remote stream
                        // try to get the meta-data
                        StreamMetadataTask task = new StreamMetadataTask(callback);

                        this.trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // no pending track info item
                if (handler != null)
                {
                    handler.post(new Audio51670TrackInfoError(this));
                }
            }
        }
    } // end onPrepareDialog method

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is retaining state; onPause sets this back to false.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Turns service broadcasts into control updates. Every broadcast is ignored unless the service
     * currently holds this screen's playlist, so another screen's playback does not drive these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action))
            {
                // get the state and show proper buttons
                String stateString = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // null or on an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Playing:
                    {
                        // show proper buttons
                        updateControls();
                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;
                    }

                    // Preparing shows the new title and rewinds the seek bar and time to 0:00
                    // before playback starts.
                    case Preparing:
                    {
                        if (Audio51670.this.audioService != null)
                        {
                            String text;

                            text = Audio51670.this.audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // After a stop, the title is blanked when the status is anything other
                        // than no_track, such as an error text, and it stays blank until play is
                        // pressed again.
                        if (Audio51670.this.statusText != null &&
                            !Audio51670.this.statusText.equals(getString(R.string.no_track)))
                        {
                            // if error message hasn't been displayed since
                            //  we last stopped, hide the title until
                            //  user clicks play again
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }

                // Every state change redraws the list, so row indicators follow the new state.
                RecyclerView.Adapter adapter = Audio51670.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action))
            {
                // get the progress value and set the visual indicator
                if (seekBar != null)
                {
                    // The seek position is used both as bar progress and, formatted by
                    // TimeFormatter, as the time text.
                    int progress = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is replaced by a blank while the
                // service is stopped and a non-placeholder status, such as an error, is showing.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // if error message hasn't been displayed since
                    //  we last stopped, don't replace it with now playing text
                    if (Audio51670.this.audioService != null &&
                        Audio51670.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio51670.this.statusText != null &&
                        !Audio51670.this.statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evriren.bestapp.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title unchanged.
                String error = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the manager to load the JSON playlist file; maxAgeMillis is passed on as its age limit.
     * The outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // start playlist manager load
        Intent service = new Intent("com.evriren.bestapp.Audio51670.PlaylistManager.action.LOAD",
                null, this, Audio51670_PlaylistManager.class);
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51670_playlist.json");
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent, so the manager has it when the command runs.
     */
    private void savePlaylist()
    {
        // start playlist manager save
        Intent service = new Intent("com.evriren.bestapp.Audio51670.PlaylistManager.action.SAVE",
                null, this, Audio51670_PlaylistManager.class);
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51670_playlist.json");

        // hand the playlist to the playlist manager service
        Audio51670_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(service);
    }

    /**
     * Applies manager results. After a load or an expansion, the new playlist keeps the stored
     * modes, is matched to the service's current track and redraws the list; the service then gets
     * it if it was on the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // resetPlayer is computed before this.playlist is replaced, so it compares the
                // service's playlist with the old one. It can only be true while the service is
                // bound.
                boolean resetPlayer = false;

                // check if player is using the same playlist
                if (Audio51670.this.audioService != null)
                {
                    Playlist servicePlaylist = Audio51670.this.audioService.getPlaylist();

                    resetPlayer = servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(Audio51670.this.playlist);
                }

                // Modes come from preferences and overwrite whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the loaded playlist
                Playlist loadedPlaylist = Audio51670_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    Audio51670.this.playlist = loadedPlaylist;
                    Audio51670.this.playlist.repeatMode = repeatMode;
                    Audio51670.this.playlist.shuffleMode = shuffleMode;

                    // Aligns the current index with the service's playing item before the list is
                    // redrawn.
                    syncPlaylistWithService(Audio51670.this.playlist);
                    refreshAdapter();

                    // show shuffle and repeat status
                    updateModeIndicators();

                    // save the playlist
                    savePlaylist();

                    if (resetPlayer)
                    {
                        // set the service playlist, reset playback state
                        Audio51670.this.audioService.setPlaylist(Audio51670.this.playlist);
                        Audio51670.this.audioService.startIndex = 0;
                    }

                    // show proper playback status
                    updateControls();

                    // A paused service on this playlist makes the time label blink, as in
                    // onServiceConnected.
                    if (Audio51670.this.audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            if (Audio51670.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // attempt to expand the playlist
                expandPlaylist();
            }
            else if ("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean resetPlayer = false;

                // check if player is using the same playlist
                if (Audio51670.this.audioService != null)
                {
                    Playlist servicePlaylist = Audio51670.this.audioService.getPlaylist();

                    resetPlayer = servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(Audio51670.this.playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the loaded playlist
                Playlist loadedPlaylist = Audio51670_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    Audio51670.this.playlist = loadedPlaylist;
                    Audio51670.this.playlist.repeatMode = repeatMode;
                    Audio51670.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Audio51670.this.playlist);
                    refreshAdapter();

                    // show shuffle and repeat status
                    updateModeIndicators();

                    if (resetPlayer)
                    {
                        // set the service playlist, reset playback state
                        Audio51670.this.audioService.setPlaylist(Audio51670.this.playlist);
                        Audio51670.this.audioService.startIndex = 0;
                    }
                }

                // playlist is saved by expand command

                // done refreshing
                stopRefreshAnimation();
            }
            else if ("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evriren.bestapp.Audio51670.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                // A missing status ends handling. A status string that names no PlaylistStatus
                // makes valueOf throw.
                PlaylistStatus playlistStatus = status != null ?
                        PlaylistStatus.valueOf(status) : null;

                if (playlistStatus == null)
                {
                    return;
                }

                switch (playlistStatus)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expansion error stops the refresh animation; load and save errors
                    // change nothing on screen.
                    case ERROR_EXPANDING:
                        // done refreshing
                        stopRefreshAnimation();
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.evriren.bestapp.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Both indicators are redrawn from the stored modes, not from the playlist's fields.
     */
    private void updateModeIndicators()
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Finishes a sound request once storage access is granted. Three paths: an explanation dialog
     * when Android asks for one, a direct permission request using actionId as the request code,
     * or immediate setRingtone when the permission is already granted. The pending fields carry
     * the request across the asynchronous steps.
     */
    private void ensureStoragePermission(final int actionId, final int position)
    {
        // Stored first, because onRequestPermissionsResult and the dialog callbacks read them
        // later.
        this.pendingRequestCode = actionId;
        this.pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // ask for read/write external file permission as part of dangerous permission handling
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show a warning dialog for required permissions
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The pending action id doubles as the request code, so
                            // onRequestPermissionsResult can map 1, 2 or 3 to a sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // try to obtain permission
                                ActivityCompat.requestPermissions(Audio51670.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio51670.this.pendingRequestCode);
                                break;

                            // Declining, or any other button, drops the pending request;
                            // cancelling the dialog does the same.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // interrupt the pending request
                                Audio51670.this.pendingRequestCode = -1;
                                Audio51670.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // interrupt the pending request
                        Audio51670.this.pendingRequestCode = -1;
                        Audio51670.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // no permissions - try to obtain specific permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId);
            }
        }
        else
        {
            // permission ok to finish this request
            switch (actionId)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clear the pending request
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void startBlink()
    {
        // Started when playback pauses; the blinker toggles the current-time label on each tick.
        if (this.blinker != null)
        {
            this.blinker.start();
        }
    }

    void stopBlink()
    {
        // Returns early when the time label has not been looked up yet. Otherwise it stops the
        // blinker and forces the label visible, because the last tick may have left it invisible.
        if (this.blinker == null || this.currentTimeText == null)
        {
            return;
        }

        this.blinker.stop();

        this.currentTimeText.setVisibility(View.VISIBLE);
    }

    private void startRefreshAnimation()
    {
        boolean startLater;

        // With no refresh item yet, the request is recorded and onCreateOptionsMenu starts the
        // animation once the menu exists.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        else
        {
            // the refresh action isn't there yet - start once the menu is created
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation()
    {
        // Clearing startProgressWhenReady also cancels a deferred start, so a menu created later
        // does not spin for a finished expansion.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored. Otherwise the single cached toast gets the new text,
        // so quick toggles show only the latest message.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and compared by the receivers.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.trackTitleText == null)
        {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleText != null)
        {
            this.trackTitleText.setText(title);
        }
    }
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Checks run in this order: storage mounted, valid index, not a live stream, telephony present
     * for the ringtone type. Each failure shows a toast and stops. On success, SetRingtoneService
     * receives the item, the playlist folder and the type, and reports back by broadcast.
     */
    private void setRingtone(int index, int type)
    {
        AudioItem item = null;

        // test for external storage
        String state = Environment.getExternalStorageState();

        // External storage must be mounted; anything but MEDIA_MOUNTED, a read-only mount
        // included, stops the request.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(Audio51670.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (Audio51670.this.playlist != null)
        {
            if (Audio51670.this.playlist.isValidIndex(index))
            {
                // get the selected item
                item = Audio51670.this.playlist.getItem(index);
            }

            if (item != null)
            {
                if (item.type.isLive())
                {
                    // audio source type is live stream
                    // can't use live stream as ringtone
                    Toast.makeText(Audio51670.this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // can't set ringtone if we're on wifi only
                    Toast.makeText(Audio51670.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // start service to set ringtone
                // (async)
                Intent setRingtoneIntent =
                        new Intent(Audio51670.this, SetRingtoneService.class);

                // The folder is sent with the item, in line with how onPrepareDialog prefixes the
                // playlist folder to open asset tracks.
                setRingtoneIntent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);

                setRingtoneIntent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER",
                        Audio51670.this.playlist.folder);

                setRingtoneIntent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            }
            else
            {
                // no selected item
                Toast.makeText(Audio51670.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // no playlist
            Toast.makeText(Audio51670.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager. A playlist
     * with the same key, id and current modes as in onCreate is handed over first. The manager
     * is told to save after expanding, which is why the PLAYLIST_EXPANDED branch does not call
     * savePlaylist. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        // start playlist manager expand
        Intent service = new Intent("com.evriren.bestapp.Audio51670.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio51670_PlaylistManager.class);

        // get a playlist builder
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51670/playlist_413469_341420_51670";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // save it in the playlist manager service
        Audio51670_PlaylistManager.setCurrentPlaylist(builder.build());

        // The builder above sets no track arrays, so the manager receives their resource ids as
        // extras and builds the tracks itself.
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51670_track_files);
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51670_track_titles);
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51670_track_descriptions);
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51670_track_types);

        // save loaded playlist to json file
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                "Audio51670_playlist.json");
        service.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the service
        startService(service);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, scrolls to the saved position, then handles a pending
     * autoplay once both the playlist and the service are available.
     */
    private void refreshAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        // The first call creates the PlaylistAdapter with this activity as context and as both
        // listeners; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio51670);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is the first fully visible row stored by savePlaybackState, and 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise it waits for
        // onServiceConnected, which plays the requested track itself.
        if (this.playlist == null || this.audioService == null)
        {
            return;
        }

        // The requested track plays only if the service is stopped, or paused on another playlist.
        // For example, AutoPlayTrack=2 with the service paused on this playlist does not play. The
        // index is cleared either way, so it is used at most once.
        if (this.autoPlayTrack >= 0)
        {
            boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
        }
        else
        {
            // Without a requested index, a pending autoplay starts track 0 under the same
            // conditions. If none is pending the method returns, and the flag reset below is
            // skipped.
            if (this.autoPlayPending)
            {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
        }

        this.autoPlayPending = false;
    }

    private void applyThemeColors(int accentColor)
    {
        int toolbarId;

        // -1 asks for the accent from the toolbar theme's foreground colour. If the theme
        // attribute does not resolve, the previous accent is kept.
        if (accentColor == -1)
        {
            // take the accent color from the toolbar theme
            toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarId != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarId));
                this.accentColor = accentColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // The dim colour falls back to the accent and is replaced by the theme's secondary colour
        // when the toolbar theme resolves. It tints the shuffle and repeat indicators, while the
        // transport buttons and time texts get the accent.
        this.dimColor = this.accentColor;

        toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarId != 0)
        {
            this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarId), this.accentColor);
        }

        // set current play icon color
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor)
    {
        // A dominant colour of -1 means none: the controls background is left as it is, but the
        // accent colour is still applied.
        if (dominantColor != -1)
        {
            this.toolbarColor = dominantColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // not used
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present. Remote items get their URI
     * appended after a space. A missing title falls back to the URI. For example, title "Song",
     * artist "Band", year "1999" gives "Song (Band, 1999)", which is then placed into the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (text != null && text.length() > 0)
            {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // no title - use the uri
                text = item.uri;

                if (text == null || text.length() <= 0)
                {
                    text = "";
                }
                else
                {
                    text = item.uri;
                }
            }
        }

        // Empty text gives an empty result, so callers can detect it and substitute the app-name
        // text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only a PHONE_TYPE_NONE device
        // counts as having none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaybackState()
    {
        if (this.layoutManager == null)
        {
            return;
        }

        // get first complete item visible
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1)
        {
            // no item completely visible
            index = 0;
        }

        SharedPreferences prefs = getPreferences(0); // MODE_PRIVATE

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // set and commit
                editor.putInt("listIndex", index);

                if (this.playlist != null)
                {
                    // playerState and currentTrack are written only when a playlist exists; commit
                    // writes synchronously, so the values are on disk before onPause returns.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // show current shuffle mode
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null)
        {
            return;
        }

        int color;

        // SHUFFLE keeps the current drawable and only tints it with the accent. SEQUENTIAL and any
        // other mode reset the icon and dim it.
        switch (mode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.dimColor;
                break;

            case SHUFFLE:
                color = this.accentColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // show current repeat mode
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton == null)
        {
            return;
        }

        int color;

        // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
        // told apart only by dim or accent tint.
        switch (mode)
        {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.dimColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.accentColor;
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.accentColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.dimColor;
                break;
        }

        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The preference value wins, and it defaults to OFF when unset. A stored name that matches no
     * RepeatMode makes valueOf throw. The playlist, service and OFF fallbacks are reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String strRepeatMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
        }

        if (repeatMode == null)
        {
            // backup plan is to use last mode set in playlist
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, stored under "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String strMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(strMode);
        }

        if (mode == null)
        {
            // backup plan is to use last mode set in playlist
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A private preferences file that holds the shuffle and repeat modes, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.evriren.bestapp.AudioActivity",
                Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, redraws the indicator,
     * stores the mode, and shows a toast when there is text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist servicePlaylist = null;
        Playlist playlist = this.playlist;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // check if service playlist shares order with this playlist
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service playlist is reshuffled only when its order differs from the freshly
            // shuffled local one. When both are the same object, or already share an order, it
            // would otherwise be shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // save shuffle mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service as well as the local playlist, then to the indicator and
     * preferences; a null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save repeat mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Can be called from a fetch callback off the UI thread. Pending state is cleared at once, and
     * the dialog swap is posted to the handler: the progress dialog is removed, the fields are
     * filled, and dialog 2 opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (Audio51670.this.handler != null)
        {
            Audio51670.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // remove progress dialog
                    Audio51670.this.removeDialog(3);

                    // show full track info
                    showTrackInfoFields(item, result);

                    Audio51670.this.trackInfoScrollY = 0;

                    Audio51670.this.showingTrackInfo = true;
                    Audio51670.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showTrackInfoFields(AudioItem item, LoadResult result)
    {
        // With a real result, the title gets the current song on a second line, and the statistics
        // field gets five lines: status, listeners, peak, maximum and bitrate. For example, title
        // "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune".
        if (result != null && result != LoadResult.empty())
        {
            String lineSep = System.getProperty("line.separator");

            // An empty song title leaves just the item title.
            this.trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + lineSep + lineSep + result.getSongTitle() : item.title;

            String strBitRate = getString(R.string.metadata_bitrate,
                    result.bitrate);

            String strClients = getString(R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners);

            String strPeakClients = getString(R.string.metadata_peak_listeners,
                    result.peakListeners);

            String strMaxClients = getString(R.string.metadata_max_listeners,
                    result.maxListeners);

            // A status of 0 means offline. Any other value is shown as online.
            String strOnline = getString((result.status == 0) ?
                    R.string.metadata_status_offline :
                    R.string.metadata_status_online);

            this.trackInfoShoutcast =
                strOnline + lineSep +
                strClients + lineSep +
                strPeakClients + lineSep +
                strMaxClients + lineSep +
                strBitRate;
        }
        else
        {
            // result is null or empty result
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are emptied in both cases, so onPrepareDialog hides those
        // sections; the description always comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Returns false for null or for the URI stored in lastBadHtml, which stops that stream's info
     * from being fetched again.
     */
    private boolean isNewHtml(String html)
    {
        if (html == null)
        {
            return false;
        }

        if (html.equals(Audio51670.this.lastBadHtml))
        {
            return false;
        }

        return true;
    }

    /**
     * Records the pending action and asks the user to allow write settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int actionId, int position)
    {
        Audio51670.this.pendingRequestCode = actionId;
        Audio51670.this.pendingTrackIndex = position;

        // show a warning dialog for required permissions
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // try to obtain permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evriren.bestapp"));
                        startActivityForResult(intent, 50);
                        break;

                    // Declining, or any other button, drops the pending request, as does
                    // cancelling the dialog.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // interrupt the pending request
                        Audio51670.this.pendingRequestCode = -1;
                        Audio51670.this.pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // interrupt the pending request
                Audio51670.this.pendingRequestCode = -1;
                Audio51670.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onButtonClicked,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClicked)
                .setNegativeButton(android.R.string.cancel, onButtonClicked)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private boolean canWriteSettings()
    {
        // The write-settings check applies from API 23; earlier versions report it as granted.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeText == null)
        {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null)
        {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's playing track
     * selected in it. If the service holds a different playlist with another identity, the service
     * is left untouched.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if (this.audioService == null || playlist == null)
        {
            return;
        }

        Playlist servicePlaylist = this.audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.prepare();

            // check if the service playlist matches the activity playlist
            if (!servicePlaylist.matches(this.playlist))
            {
                // service playlist is different from the activity playlist
                // it must have the same id as the new playlist
                if (!servicePlaylist.isSamePlaylist(playlist))
                {
                    return;
                }

                // The service's index is reused only if it still points at the service's current
                // item. Otherwise the item is searched by identity and then by URI. For example, a
                // track at index 2 of the old list and index 5 of the new one ends up selected at
                // 5.
                int newIndex = servicePlaylist.getCurrentIndex();

                if (newIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem()))
                {
                    // try to find matching item
                    AudioItem newItem = this.audioService.getCurrentItem();

                    if (newItem != null)
                    {
                        newIndex = playlist.indexOf(newItem);

                        if (newIndex == -1)
                        {
                            newIndex = playlist.indexOfUri(newItem.uri);
                        }
                    }
                    else
                    {
                        newIndex = -1;
                    }
                }

                // An index that cannot be found (-1) leaves the new playlist's current index as it
                // was.
                if (playlist.isValidIndex(newIndex))
                {
                    // service index points to correct item in new list
                    playlist.setCurrentIndex(newIndex);
                }
            }

            // update service playback state in new playlist
            playlist.playbackState = this.audioService.getPlaybackState();
        }

        // set the service playlist
        this.audioService.setPlaylist(playlist);
        this.audioService.startIndex = 0;
    }

    /**
     * Selects the index, then, if the adapter has that item and the service is bound, gives the
     * service this playlist and sends a play action for the index. The service's playlist is set
     * before the intent, so the index refers to this list.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null)
        {
            // update service playlist and reset playback state
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            // create play intent
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Dropping the cached title view makes updateControls take the title from the service,
            // since a null view is one of its conditions for refreshing the title.
            this.trackTitleText = null;

            // A bind that is not complete is requested again with the play intent, and
            // onServiceConnected later refreshes the controls; a bound service refreshes them now.
            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;

                bindService(serviceIntent, this.serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Re-finds the seek bar and sets every control from the service. If the service is missing or
     * holds another playlist, the controls show the idle state and the method returns early.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar == null)
        {
            return;
        }

        if (this.audioService == null || !isCurrentPlaylistPlaying())
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        this.seekBar.setEnabled(true);

        // Duration sets the bar's maximum. A position of -1 is shown as 0 and "0:00", and a
        // duration of -1 as "0:00".
        if (this.audioService.hasTrack())
        {
            // set max duration
            int maxDuration = this.audioService.getDuration();
            this.seekBar.setMax(maxDuration);

            // The title is refreshed only when no title view is cached, no status is recorded, or
            // the status is the no_track placeholder, which keeps an error text on screen.
            if (this.trackTitleText == null ||
                    this.statusText == null ||
                    this.statusText.equals(getString(R.string.no_track)))
            {
                // set title
                setTrackTitle(this.audioService.getNowPlayingText());
            }

            // set current progress
            int progress = this.audioService.getPosition();

            String timeText;

            if (progress != -1)
            {
                this.seekBar.setProgress(progress);
                timeText = TimeFormatter.format(progress);
            }
            else
            {
                this.seekBar.setProgress(0);
                timeText = "0:00";
            }

            setCurrentTimeText(timeText);

            maxDuration = this.audioService.getDuration();

            timeText = (maxDuration != -1) ?
                    TimeFormatter.format(maxDuration) : "0:00";

            setTotalTimeText(timeText);

            // update progress if we're playing
            if (this.audioService.isPlaying())
            {
                this.seekBar.postDelayed(this.progressUpdater, 1000);
            }
        }
        else
        {
            this.seekBar.setProgress(0);
        }

        // set listeners
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                if (fromUser)
                {
                    if (Audio51670.this.audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            Audio51670.this.audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        boolean isPlaying = this.audioService.isPlaying();

        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Rewinds the bar and time text; the bar is looked up again when onStop has cleared it.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isStarted)
    {
        // Pause shows only when the caller reports playback started and the service holds this
        // playlist; in every other case the play button shows.
        boolean isPlaying = isStarted && isCurrentPlaylistPlaying();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, in any playback state, paused
     * or stopped included; the name does not imply audio is playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeText == null)
        {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null)
        {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the cache
     * service's path for it.
     */
    private boolean isCachedFile(String path)
    {
        // file exists?
        return this.audioCacheService != null && path != null && path.length() > 0 &&
                new File(this.audioCacheService.getItemPath(path)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * On connect, the service reference comes from the binder and may be null. The controls are
     * refreshed, and the blink starts if this playlist is paused. The service then gets this
     * playlist if it has none or an empty one, or lends its own instance if it is the same
     * playlist. Finally a pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio51670.this.audioService = (AudioService) binder.serviceReference.get();
            Audio51670.this.serviceBound = true;

            updateControls();

            if (Audio51670.this.audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    if (Audio51670.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }

            if (Audio51670.this.playlist != null && Audio51670.this.audioService != null)
            {
                Playlist servicePlaylist = Audio51670.this.audioService.getPlaylist();

                // Only a service with no playlist, or an empty one, has this playlist imposed on
                // it; a different non-empty playlist is left playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // service playlist is not set

                    // set the service playlist, reset playback state
                    Audio51670.this.audioService.setPlaylist(Audio51670.this.playlist);
                    Audio51670.this.audioService.startIndex = 0;
                    Audio51670.this.audioService.setAutoStart(false);
                }
                else if (Audio51670.this.playlist.isSamePlaylist(servicePlaylist))
                {
                    // playlists have the same name and id
                    // update playlist in memory, set playing state
                    Audio51670.this.playlist = servicePlaylist;

                    // reset playback state
                    Audio51670.this.audioService.startIndex = 0;
                    Audio51670.this.audioService.setAutoStart(false);

                    // update adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio51670.this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        // give adapter the new playlist
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track takes priority over a pending autoplay, and both flags are
                // cleared after use.
                if (Audio51670.this.autoPlayTrack >= 0)
                {
                    playTrack(Audio51670.this.autoPlayTrack);
                    Audio51670.this.autoPlayTrack = -1;
                    Audio51670.this.autoPlayPending = false;
                }
                else if (Audio51670.this.autoPlayPending)
                {
                    playTrack(0);

                    Audio51670.this.autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Audio51670.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // On connect, the cache service is told its item file and merges this screen's cache
            // file into it.
            ServiceBinder binder = (ServiceBinder) service;
            Audio51670.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio51670.this.cacheBound = true;

            Audio51670.this.audioCacheService.setCurrentItem("audio_cache.dat");
            Audio51670.this.audioCacheService.loadAndMerge("Audio51670_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            Audio51670.this.cacheBound = false;
            Audio51670.this.cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; it does nothing while
     * the label is not looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio51670.this.currentTimeText != null)
            {
                int visibility = Audio51670.this.blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE;

                Audio51670.this.currentTimeText.setVisibility(visibility);
                Audio51670.this.blinkVisible = !Audio51670.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time once, then reschedules itself after 1000 ms while the service is
     * playing. A missing service or a null seekBar, as after onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio51670.this.audioService == null)
            {
                return;
            }

            if (Audio51670.this.seekBar == null)
            {
                return;
            }

            int position = Audio51670.this.audioService.getPosition();

            if (position != -1)
            {
                Audio51670.this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                Audio51670.this.seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (Audio51670.this.audioService.isPlaying())
            {
                Audio51670.this.seekBar.postDelayed(Audio51670.this.progressUpdater, 1000);
            }
        }
    };

    /**
     * Reconciles cache entries with the playlist in the background and reports whether anything
     * changed; onPostExecute redraws the list only for an uncancelled run that changed something.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio51670 activity;

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled())
            {
                if (changed && this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;

            // Runs only with a playlist and a bound cache service. The service-bound branch also
            // marks the playing track's state, while the other branch only checks cached files.
            if (playlist != null && this.activity.audioCacheService != null)
            {
                boolean mediaAvailable = CacheSettings.isCacheAvailable();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    // service is running, use playlist playing to determine active index
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    String uri;
                    CacheItem item;
                    AudioItem audioItem;
                    boolean isPlayingItem;

                    // get playing item
                    AudioItem playingItem = isCurrentPlaylist ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    // loop through all playlist items
                    for (int i = 0, count2 = this.activity.playlist.size(); i < count2 && !isCancelled(); ++i)
                    {
                        audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        uri = audioItem.uri;
                        isPlayingItem = audioItem.isSameTrack(playingItem);

                        if (this.activity.audioCacheService.hasItem(uri))
                        {
                            // item is in cache list
                            item = this.activity.audioCacheService.getItem(uri);

                            // check if cached file is present
                            boolean isPresent = false;

                            // A pinned item whose file is missing, or whose storage is
                            // unavailable, is marked not downloaded.
                            if (item.pinned)
                            {
                                if (mediaAvailable)
                                {
                                    if (this.activity.isCachedFile(item.fileName))
                                    {
                                        isPresent = true;
                                    }
                                }

                                if (!isPresent)
                                {
                                    // cached file missing on external volume
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (mediaAvailable)
                                {
                                    if (this.activity.isCachedFile(item.fileName))
                                    {
                                        isPresent = true;
                                    }
                                }

                                if (isPresent)
                                {
                                    // this can be done without re-loading the item
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;

                            // With auto-download on, QUEUED items start downloading if they are
                            // downloadable and not live.
                            if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                // auto-cache is on and we're queued for downloading
                                if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                {
                                    // start downloading the file
                                    this.activity.audioCacheService.downloadItem(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                            {
                                if (isCurrentPlaylist && isPlayingItem)
                                {
                                    // item is in the playing playlist and is the playing item
                                }
                                else
                                {
                                    // reset status to stopped
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The playing track is marked STREAMING or PLAYING while playing, or
                        // PAUSED while paused; in any other state it is skipped without counting a
                        // change.
                        if (isCurrentPlaylist && isPlayingItem)
                        {
                            // set playing or streaming
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }

                            changed = true;
                        }
                    } // end for loop through playlist items
                }
                else
                {
                    // service not running, changing cache status only

                    boolean fileIsCached;

                    String uri;
                    CacheItem item;
                    AudioItem audioItem;

                    // loop through all playlist items
                    for (int i = 0, count2 = this.activity.playlist.size(); i < count2 && !isCancelled(); ++i)
                    {
                        audioItem = this.activity.playlist.getItem(i);

                        if (audioItem == null)
                        {
                            continue;
                        }

                        uri = audioItem.uri;

                        if (this.activity.audioCacheService.hasItem(uri))
                        {
                            // item is in cache list
                            fileIsCached = false;

                            item = this.activity.audioCacheService.getItem(uri);

                            if (item.pinned)
                            {
                                if (mediaAvailable)
                                {
                                    if (this.activity.isCachedFile(item.fileName))
                                    {
                                        fileIsCached = true;
                                    }
                                }

                                if (!fileIsCached)
                                {
                                    // cached file missing on external volume
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (mediaAvailable)
                                {
                                    if (this.activity.isCachedFile(item.fileName))
                                    {
                                        fileIsCached = true;
                                    }
                                }

                                if (fileIsCached)
                                {
                                    // this can be done without re-loading the item
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    // cached file missing on external volume
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                            else
                            {
                                continue;
                            }
                        }
                    } // end for loop through playlist items
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }
    }

    /**
     * The pending sound request: the action id (1 ringtone, 2 notification, 3 alarm) and the track
     * index, with -1 meaning none. They are set by the permission request methods and cleared once
     * a result arrives or the user declines.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
}
