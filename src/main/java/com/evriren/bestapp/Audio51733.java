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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons. Because refreshAdapter passes it as
 * three of the PlaylistAdapter constructor arguments, it also handles row clicks and row context
 * menus. A row click ends in playTrack; the row menu uses the track position as item id and a
 * GROUP_ID_ constant as group id, which onContextItemSelected decodes.
 */
public class Audio51733 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable
     * consults it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();

    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent.
     * refreshPlaybackUi, the Stopped branch and the now-playing handler compare it with the
     * no_track string to decide whether to overwrite it, and it is saved and restored across
     * recreation under "StatusText".
     */
    private String statusText;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Feature switches, all true here. The first four decide which entries
     * onCreateTrackContextMenu adds and are checked again in onContextItemSelected; shareOnToolbar
     * makes onCreateOptionsMenu pin the share item to the toolbar instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;

    /**
     * Obtained in onCreate and used by onStart and onStop, so the three receivers only hear
     * broadcasts sent through the same in-process LocalBroadcastManager, not system-wide
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onServiceConnected from the binder's serviceReference and cleared in onDestroy. Most
     * paths check it for null, because it stays null until the first bind completes, which can
     * come after the first UI refresh in onStart.
     */
    private AudioService audioService;
    /**
     * A non-null receiver field means that receiver is registered: onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so one
     * registration exists per start-stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Assigned in onCreate; playTrack, refreshPlaybackUi and the receivers call getAdapter on it
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily; when both are found, updatePlayPauseButtons keeps exactly one of the two
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int screenRotation = -1;
    private boolean stateRetained;
    /**
     * Set when cacheConnection connects. While it is null, the download, autoplay-download and
     * delete menu actions fall back to starting AudioCacheService with explicit intents instead of
     * calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * Cached view lookups. The setters fill them on first use, and onStop nulls seekBar and
     * trackTitleView so the next start looks them up again. A null trackTitleView also lets
     * refreshPlaybackUi replace the title with the service's now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * refreshItem is the refresh menu item whose action view is expanded as a progress indicator.
     * refreshPending records that progress should show once that item exists, refreshNeeded
     * decides whether the item is kept in the menu, and playlistExpandable marks a playlist that
     * comes from the playlist manager. All three booleans survive recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * Auto-play requests, each used once. autoPlayTrack holds a track index from the launching
     * intent, with -1 meaning none, and wins over autoPlayFirst, which asks for track 0. Both are
     * cleared after use in onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK and cancel
     * handlers, and saved so a recreated activity restores the dialog content.
     */
    boolean trackInfoShowing;
    /**
     * Resource id used to look up the app name for share text; -1 until onCreate resolves it.
     */
    int appNameId = -1;
    /**
     * The ringtone-style request waiting on a dialog, the settings screen or the permission
     * prompt: one of the PERMISSION_REQUEST_ codes and a playlist index, -1 when nothing is
     * pending. They are stored before any asynchronous step, because the callbacks that resume the
     * work receive only a request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's current playlist. onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist, so that the current index and state are then
     * shared with the player.
     */
    private Playlist playlist;
    private PlaylistLoader pendingTask;
    private CacheSyncTask cacheTask;

    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * toolbarColor keeps the swatch colour set on the control bar. primaryColor tints play, pause,
     * previous, next, the title and the times; secondaryColor tints shuffle and repeat when they
     * are off. The initial values apply until applyThemeColors runs at the end of onCreate.
     */
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set before bindService so that a second onStart does not bind again while
     * the first bind is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes. It refreshes the playback UI and
        // resumes the paused blink, then reconciles playlists. When the service already holds a
        // non-empty playlist that isSamePlaylist reports equal to ours, the activity adopts the
        // service's instance; when the service holds nothing or an empty list, it gets ours; a
        // different non-empty service playlist is left alone. Pending auto-play and the saved
        // shuffle and repeat icons are applied last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Called before the playlist reconciliation below, so it compares against whatever
            // playlist the service already had.
            refreshPlaybackUi();

            // A service that was already paused on this playlist shows the blinking current time
            // at once, as the Paused broadcast would have done.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // Because of the size check, an empty service playlist is treated like none and
                // replaced with ours in the else branch.
                if (svcPlaylist != null
                        && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Taking the service's object means that later index changes from next,
                        // previous or playTrack are seen by both sides; the adapter is pointed at
                        // it too, so the rows read the same current index.
                        playlist = svcPlaylist;
                        // The start index and auto-start flag are reset after each hand-over in
                        // this method, as playTrack and the play button also do before they start
                        // the service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack takes precedence over autoPlayFirst, and both are cleared so the
                // request runs once even if the service reconnects. Example: launched with
                // AutoPlayTrack 3, playTrack(3) runs here and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the bound flag is cleared here, so a later playTrack binds again; the audioService
        // reference is left as it is.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Receives the AudioCacheService through the same ServiceBinder type as the player and points
     * it at two data files named below. Once this has run, the context-menu cache actions call
     * cacheService directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // Two different file names: one is passed to setCurrentItem, and the other, specific
            // to this playlist, is merged into the cache service's records by loadAndMerge.
            String cachedTracksPath = "audio_cache.dat";
            cacheService.setCurrentItem(cachedTracksPath);

            String cachedAudioFile = "Audio51733_cache.dat";
            cacheService.loadAndMerge(cachedAudioFile);
        }

        // Disconnect clears the bound flag and drops pendingTask.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so BlinkTimer's repeated
     * runs make the elapsed time blink while playback is paused. It is started on the Paused state
     * and stopped by stopTitleBlink, which also forces the view visible so it is not left hidden
     * mid-blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Visibility to apply on the next blink step; it is toggled after each step.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to that thread. showTrackInfo and the
     * track-info error paths use it so that dialog work runs there, whichever thread calls them.
     */
    private final Handler handler = new Handler();

    /**
     * Runs about once a second while the service is playing. It copies the service's position into
     * the seek bar and current-time text, then reposts itself on the seek bar; once isPlaying is
     * false the chain ends, and refreshPlaybackUi starts a new one. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the player section from the service. When the service is playing this playlist, it
     * enables the seek bar, sets its maximum to the track duration, fills the position, times and
     * title, installs the seek listener and starts the progress ticker if playing. Otherwise it
     * disables and zeroes everything, shows the no_track title, stops the blink and redraws the
     * rows. Example: a position of 65000 and a duration of 180000 from the service become progress
     * 65000 of max 180000, and both are passed to TimeFormatter.format for the labels.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call, since onStop nulls the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's now-playing text only when no view is
                    // cached, nothing has been shown yet, or the no_track placeholder is showing.
                    // An error message set by the ERROR broadcast therefore survives a refresh
                    // unless playTrack or onStop has dropped the cached view.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // getPosition returns -1 when no position is known; the bar is then set to 0
                    // and the label keeps 0:00.
                    int currentPosition = audioService.getPosition();
                    String currentTime = "0:00";

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    // The duration uses the same -1 convention: an unknown length leaves the total
                    // label at 0:00.
                    int totalTime = audioService.getDuration();
                    String totalTimeStr = "0:00";

                    if (totalTime != -1) {
                        totalTimeStr = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeStr);

                    // The ticker is posted only while playing, so a paused track keeps its last
                    // position on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh. Only user drags act:
                // they seek the service if it still plays this playlist at that moment, and update
                // the current-time label either way. Progress set by code arrives with fromUser
                // false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int newProgress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(newProgress);

                            setCurrentTime(TimeFormatter.format(newProgress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Inside this branch the service is known to be non-null, so its playing flag
                // decides which of play and pause is shown.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or another playlist playing, each control is reset to its idle
                // value and the adapter is told to redraw its rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared setter pattern: the view is found on first use and cached; if the layout has no such
     * view, the text is dropped.
     */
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
     * Records the text in statusText before touching the view, so the logic that compares
     * statusText works even when the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when a service reference exists and Playlist.isSamePlaylist says the service's
     * playlist is the one this activity shows. It gates all AudioServiceReceiver updates, seeking
     * from the bar and the service route of the previous and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing while the current-time view has not been looked up; otherwise it stops the
     * blinker and leaves the time visible.
     */
    void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Marks index as current, then requires the adapter to return an item at that index; with no
     * item it returns after the index change. With a service, it hands over this playlist, starts
     * the service with the play action and TRACK_INDEX, and then either binds, letting
     * onServiceConnected refresh the UI, or refreshes now when already bound. Without a service
     * nothing is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                    );
            playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Dropping the cached title view makes the next refreshPlaybackUi overwrite the title
            // with the new track's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, the same play intent is used to bind, and serviceBinding
                // stops onStart from binding a second time.
                bindService(playIntent, playerConnection, 0x1);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu only for a valid index. Each entry carries the row position as
     * item id and a GROUP_ID_ constant as group id, which onContextItemSelected reads back. The
     * info entry needs a non-null item, and the ringtone entry is hidden when hasPhoneService
     * reports no phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_ID_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_ID_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                        );
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                        );
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                        );
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE_ITEM,
                        position,
                        0,
                        R.string.audio_context_menu_share
                        );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needed no runtime grant, so true is
     * returned; later versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * The first three codes serve both as runtime permission request codes and as the selector for
     * ringtone, notification or alarm; 50 identifies the return from the write-settings screen in
     * onActivityResult.
     */
    protected static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    protected static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    protected static final int PERMISSION_REQUEST_SET_ALARM = 3;
    protected static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues to the storage-permission step; if not, the pending request
     * is dropped. The superclass receives every request code, this one included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a track as a system sound. The request and track are stored first,
     * because the dialog and onRequestPermissionsResult resume from these fields. Without
     * WRITE_EXTERNAL_STORAGE it either explains through a dialog and then asks, or asks directly.
     * With the permission, the request code is turned into type 1, 2 or 4 and handed to
     * setAudioAsType, and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int permissionRequest, int track) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = track;

        int perm = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier refusal, so the explanation is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog gives the same listener to both buttons, so which
                        // separates them: the positive button asks for the permission using the
                        // stored request code, and anything else abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio51733.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Example: PERMISSION_REQUEST_SET_NOTIFICATION (2) maps to type 2, and
            // PERMISSION_REQUEST_SET_ALARM (3) maps to type 4, the value getRingtoneTypeLabel
            // names as the alarm sound.
            switch (permissionRequest) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAudioAsType(track, 1);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAudioAsType(track, 2);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAudioAsType(track, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step when the app may not write system settings. A dialog explains the need, and its
     * positive button opens the system's manage-write-settings screen for this package with
     * request code 50, whose result returns through onActivityResult.
     */
    private void requestWriteSettings(int permissionRequest, int track) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = track;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI limits the settings screen to this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.evriren.bestapp"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Only the request code comes back, so the track is taken from pendingPermissionTrack. An
     * empty grantResults array, which Android delivers when the prompt is interrupted, counts as a
     * refusal. The pending fields are cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequest,
                                           String permissions[],
                                           int[] grantResults) {
        switch (permissionRequest) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionTrack, 1);
                }

                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionTrack, 2);
                }

                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionTrack, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(permissionRequest, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Label used in toasts. Only 1, 2 and 4 are valid, and any other type throws
     * IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Final step. It checks, in order, that external storage is mounted, that a playlist exists,
     * that the index gives an item, that the item is not a live stream, and that a ringtone is not
     * requested on a device without phone service; each failure shows its own toast. On success it
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAudioAsType(int index, int type) {
        String state = android.os.Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives a null item, which is reported as
                // error_could_not_get_selected_item below.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!hasPhoneService() && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            int mediaType = type;

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", mediaType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Each action is ignored while the service
     * plays another playlist, so updates for that playlist do not reach this activity's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the extra to name a PlaybackState constant exactly; a missing
                // or unknown name throws instead of reaching the default branch.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button, so the controls look like playing
                    // while the track loads, and progress is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop nulls the cached seek bar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked on stop unless it already shows no_track, which
                        // leaves the placeholder in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full refresh picks up the new duration and restarts the progress
                        // ticker before the buttons and blink are set.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Pausing starts the blinking of the current time; Playing, Preparing and
                    // Stopped call stopTitleBlink instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after each state change handled here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates change both the bar and the label only when the seek bar is
                // cached; otherwise both are skipped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Normalises the text: empty or missing text becomes no_track, and while the
                // service is stopped a real title is replaced by an empty string unless no_track
                // is already shown. Example: stopped, statusText "Song A", extra "Song B" gives
                // ""; stopped with statusText equal to no_track keeps "Song B".
                String nowPlayingText = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {
                /* nop */
            } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. Because setTrackTitle stores it in statusText,
                // refreshPlaybackUi keeps it until the cached title view is dropped.
                String msg = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED hand over the playlist kept in
     * the manager's static slot, NOT_LOADED falls back to expanding from the resource arrays, and
     * ERROR with status ERROR_EXPANDING hides the refresh progress. PLAYLIST_SAVED and any other
     * action change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist field before it is replaced: the service is
                // reset to the new list when it had no playlist or had the one this activity
                // showed.
                boolean playlistServiceReset = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    if (svcPlaylist == null
                            || svcPlaylist.isSamePlaylist(playlist)) {
                        playlistServiceReset = true;
                    }
                }

                // The saved preferences override any shuffle or repeat mode stored inside the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded playlist is passed through the manager's static getter rather than
                // the broadcast; a null result leaves everything unchanged.
                Playlist pendingPlaylist = Audio51733_PlaylistManager.getLoadedPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets a service that is already playing this playlist keep its place in the
                    // new instance; see syncServicePlaylist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The freshly loaded playlist, with the modes applied, is sent back to the
                    // manager to be saved.
                    savePlaylist();

                    // playlistServiceReset can be true only when audioService was non-null above,
                    // and nothing in between clears it, so these unchecked calls are reached with
                    // a service.
                    if (playlistServiceReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
                // LOADED handling ends here whether or not a playlist was available.
                return;
            }

            // Nothing was loaded, so the playlist is rebuilt from resources, which also turns on
            // the refresh progress.
            if ("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            boolean playlistServiceReset = false;

            // Same hand-over as LOADED, but without saving, since expandPlaylist asks the manager
            // to save after expanding, and without the UI refresh. The refresh progress is hidden
            // even when no playlist came back.
            if ("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    if (svcPlaylist == null
                            || svcPlaylist.isSamePlaylist(playlist)) {
                        playlistServiceReset = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist pendingPlaylist = Audio51733_PlaylistManager.getLoadedPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistServiceReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }

            // The combined test holds only for the ERROR action; PLAYLIST_SAVED and any other
            // action skip the block.
            if (!"com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the refresh progress started by
                    // expandPlaylist. Saving and loading errors leave the screen as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service without losing its place. If the service has no playlist,
     * the new one is simply set. If the service's list does not match and isSamePlaylist rejects
     * it, a different playlist is playing and the method returns without a hand-over. Otherwise
     * the current index is carried over: it is taken from the service's list when that index still
     * points at the service's current item, and is otherwise found in newPlaylist by the item,
     * then by its URI. The service's playback state is copied in before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // Callers pass the playlist field itself, so this compares the service's list with
                // the new one; when they match, the index carry-over is skipped.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service's list has current index -1 but is playing item X; X is
                    // looked up in newPlaylist, say found at 4 by URI, and 4 becomes the new
                    // list's current index. If X is found nowhere, the index is -1 and is applied
                    // only if isValidIndex accepts it.
                    int current = currentPlaylist.getCurrentIndex();
                    if (current == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(current),
                                    audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            current = newPlaylist.indexOf(currentAudioItem);
                            if (current == -1)
                                current = newPlaylist.indexOfUri(currentAudioItem.uri);
                        } else {
                            current = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // Copying the state lets savePlaybackState record whether the service is playing,
                // paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored. One Toast object is reused, so a quick series of shuffle or
     * repeat taps changes the text of that one toast.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Dispatches the control buttons by view id. Playback actions are sent as intents to the
     * service's class with the service's own action strings, and the UI then follows the service's
     * broadcasts rather than being changed here.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            // Play hands this playlist to the service even if it was playing another one, and
            // starts at the playlist's current index, or 0 when there is no playlist. Nothing
            // happens while audioService is null.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are left to the service;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved preference, not the playlist field, decides the toggle: SEQUENTIAL
                // becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items built in onCreateTrackContextMenu use the track position as their item id,
        // so the id is the playlist index. An id of -1 is not a track item and goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The info entry stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch, so the work restarts if the dialog is shown again after
        // recreation.
        int groupId = item.getGroupId();
        if (groupId == GROUP_ID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            // For the three system-sound entries the path depends on the settings grant: with it,
            // the flow goes straight to the storage-permission step; without it, the
            // write-settings dialog comes first. They return true even when the feature is
            // switched off, so the superclass does not see these groups.
            case GROUP_ID_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                return true;

            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                return true;

            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                return true;

            case GROUP_ID_SHARE_ITEM:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText returns "" for an item with neither title nor
                            // URI, and the app name then fills the share text.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId)
                                );
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Queues a download for a downloadable, non-live track and passes playIntent along as
            // a PendingIntent marked for autoplay. playIntent carries the index, playlist id,
            // manager prefix, title and a second PendingIntent built from the manager's load
            // intent for the saved playlist JSON.
            case GROUP_ID_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // The play request and the playlist-load request take separate codes from
                        // IdGenerator. Android treats two PendingIntents with the same
                        // request code and an equal intent, ignoring extras, as the same one, and
                        // flag 0 would reuse the first.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51733_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio51733_PlaylistManager.createLoadIntent(this,
                                "Audio51733_playlist.json");
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags are 0 on getService. A null result is reported as
                        // error_unable_to_start_audio_service, and the menu event still counts as
                        // handled.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly; otherwise an explicit
                        // DOWNLOAD intent with the same URI and autoplay extras starts
                        // AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download with the same bound-or-intent choice, but with autoplay false and no
            // PendingIntent.
            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            // Cancelling needs the bound cache service; there is no intent route.
            case GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Both queue-style entries play the track at once through playTrack.
            case GROUP_ID_PLAY_QUEUED:
            case GROUP_ID_PLAY_NEXT:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the track that is current in the playlist the service is
            // playing; on any other row they do nothing but still report the event handled.
            case GROUP_ID_PAUSE_PLAY:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case GROUP_ID_STOP_PLAY:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Restart on the current row makes the service seek to 0 and resets the cache's saved
            // progress for that URI. On another row only the saved progress is reset, which needs
            // the cache service. The rows are redrawn only when one of these ran.
            case GROUP_ID_RESTART_PLAY:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete uses the bound service, or else an explicit DELETE intent carrying the URI.
            case GROUP_ID_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A playing flag counts only for this playlist. When both buttons are found, exactly one is
     * visible: pause while this playlist plays, play otherwise; the hidden one is GONE rather than
     * invisible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingCurrent = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After the superclass's delayed-ad hook, AdLoader fills contentAdLayout again.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * pendingTrackItem is the row whose info is being fetched, saved as "GettingTrackInfo" so a
     * recreated activity restarts the fetch. trackInfoView is the inflated dialog body, read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Dialog contents set by showTrackInfo and shown by onPrepareDialog. They are saved and
     * restored, with trackInfoScrollY as the scroll offset of the dialog's scroll view.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared by hasNewBadHtml. Because it is volatile, a value written on one thread is visible
     * to reads on another. trackInfoTask is the running fetch, cancelled from the progress dialog
     * and from onDestroy.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;

    /**
     * Group ids for the row menu. They must stay distinct, since onContextItemSelected dispatches
     * on them while the item id carries the row position.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE_ITEM = 4;
    private static final int GROUP_ID_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_QUEUED = 14;
    private static final int GROUP_ID_PLAY_NEXT = 15;
    private static final int GROUP_ID_PAUSE_PLAY = 16;
    private static final int GROUP_ID_STOP_PLAY = 17;
    private static final int GROUP_ID_RESTART_PLAY = 18;
    private static final int GROUP_ID_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs that onCreateDialog creates and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO_DIALOG = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Builds the screen in order: the controls from a stub, the button listeners, the list, the
     * restored state, auto-play from the launch intent, and then the playlist. The playlist comes
     * from resources, from a manager load, or from a manager already running. Volume keys, ads,
     * display rotation and theme colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Becomes true when the saved state shows the info dialog or a pending fetch, and then
        // makes the playlist load ask for age 0.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51733_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout root's own id instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control found gets this activity as its click listener; missing buttons are
        // skipped.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // This view must exist in audio_main. setHasFixedSize tells the RecyclerView that adapter
        // changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // The keys here must match those written in onSaveInstanceState, including the literal
        // "LastBad7Html".
        if (savedInstanceState != null)  {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown at once, before the service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is read only on a fresh launch, so a recreated activity does not restart the
        // requested track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already working, no second load or build is started here;
        // PlaylistManagerReceiver takes the result.
        boolean playlistManagerRunning = Audio51733_PlaylistManager.isLoading(this);

        // Playlist.isExpandable reports whether this playlist can be expanded. Expandable ones load their
        // saved JSON copy; the others are built straight from the resource arrays.
        if (!playlistManagerRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51733_track_types,
                    R.array.Audio51733_track_files);

            // Expandable playlists keep the refresh menu item and load the saved JSON copy. The
            // maximum age is 86,400,000 ms (24 hours), or 0 while track info is being restored.
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = 86400000L;
                if (trackInfoShowing || showingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the saved modes and this class name as id, and are shown right away.
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio51733/playlist_413469_341420_51733";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio51733_track_files,
                        R.array.Audio51733_track_titles,
                        R.array.Audio51733_track_descriptions,
                        R.array.Audio51733_track_types
                        );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed from the resources; after recreation they
            // were restored above. Progress is shown while the manager is loading.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(
                        this,
                        R.array.Audio51733_track_types,
                        R.array.Audio51733_track_files
                );
                playlistExpandable = refreshNeeded;
            }

            if (Audio51733_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means derive: primaryColor becomes the toolbar theme's foreground colour when the theme
     * attribute resolves, and otherwise keeps its value; any other argument is used directly.
     * secondaryColor starts equal to primaryColor and is replaced by the theme's secondary colour
     * when the attribute resolves. Play, pause, previous, next, the title and both times get the
     * primary tint, and shuffle and repeat get the secondary one.
     */
    private void applyThemeColors(int colorToolbar) {
        if (colorToolbar == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                colorToolbar = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
                primaryColor = colorToolbar;
            }
        } else {
            primaryColor = colorToolbar;
        }

        secondaryColor = primaryColor;

        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeStyle(this, toolbarThemeAttr), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView previousButton = (ImageView)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch colour of -1 leaves the control bar background alone. The title colour is passed on
     * unconditionally, so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout toolbarLL = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLL != null) {
                toolbarLL.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    /**
     * Applies a mode to both copies and persists it. Shuffling reorders the activity's list; the
     * service's list is shuffled only when hasSameOrder reports that its order differs from the
     * activity's, or when the activity has no list. The mode is stored under PLAYLIST_MODE with
     * commit, which writes to disk synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null){
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, to the local playlist, to the
     * icon, and to REPEAT_MODE in the player preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the primary tint applied after the switch. The
     * default branch covers any other constant and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only switches to the primary tint;
     * SEQUENTIAL resets the drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Progress can show only once the menu exists. With the refresh item, its action view is
     * expanded and nothing stays pending; without it, refreshPending is set and
     * onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction()
    {
        boolean showProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        }
        refreshPending = showProgress;
    }

    /**
     * Collapses the progress if shown and drops any pending request for it.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 if none, so refreshAdapter can scroll back, plus
     * the playlist's playback state and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts the
     * manager with the Audio51733_playlist.json file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evriren.bestapp.Audio51733.PlaylistManager.action.SAVE",
                null,
                this,
                Audio51733_PlaylistManager.class);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51733_playlist.json");
        Audio51733_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the JSON copy, limited to maxPlaylistAge milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent intent = new Intent("com.evriren.bestapp.Audio51733.PlaylistManager.action.LOAD",
                null,
                this,
                Audio51733_PlaylistManager.class);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51733_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    /**
     * Builds an empty playlist with the same key, id and saved modes, leaves it in the manager's
     * static slot, and sends the four resource array ids along with the save-after-expanding flag.
     * The refresh progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evriren.bestapp.Audio51733.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio51733_PlaylistManager.class);

        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51733/playlist_413469_341420_51733";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        Playlist pendingPlaylist = builder.build();

        Audio51733_PlaylistManager.setLoadedPlaylist(pendingPlaylist);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51733_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51733_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51733_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51733_track_types);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51733_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and
     * afterwards only swaps its playlist; it then restores the saved scroll row. Auto-play runs
     * here only when both the playlist and the service are present; otherwise onServiceConnected
     * handles it.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio51733
                    ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: AutoPlayTrack 2 with the service stopped plays track 2; a service
                // paused on this same playlist is left paused; one paused on another playlist is
                // taken over; while the service is playing nothing starts. autoPlayTrack is
                // cleared in every case.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts when the service is stopped; a paused service is only
                // taken over if it holds a different playlist.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!sameAsService) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!sameAsService) {
                        playTrack(0);
                    }
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named file shared by any code that opens this name, unlike getPreferences, which is
     * private to the activity class; the shuffle and repeat keys live here.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL when unset; valueOf throws if a stored string is not a
     * constant name. The fallback to the playlist, the service and then SEQUENTIAL runs only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is recreated with retained state; onPause resets it.
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from the background with an expandable playlist resumes ads and re-syncs with the
     * manager: after an expansion the playlist is expanded again, and after a save it is reloaded
     * with the 24-hour limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio51733_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and playback state are saved on every pause.
        savePlaybackState();
        stateRetained = false;
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on disk and with what the player is doing. It reads the activity through its activity
     * field, which must be set before execute. It returns whether any record changed;
     * onPostExecute then redraws the rows unless the task was cancelled, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio51733 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;

            // Needs both a playlist and the cache service; otherwise nothing changes and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                int audioLen;

                AudioItem current;

                if (activity.audioService != null) {
                    // The service's current item is used only when the service is playing this
                    // playlist.
                    boolean sameAsService = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist()
                    );
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another playlist, so no track here matches it.
                    if (sameAsService) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    audioLen = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < audioLen && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameTrack(current);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose check fails because
                                // caching is unavailable, is marked as not downloaded.
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheAllowed
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry is confirmed when its file exists and
                                    // reset to NONE when it does not; either way the rows are
                                    // redrawn.
                                    boolean fileExists = cacheAllowed
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only when auto-download is
                                // enabled and the track is downloadable and not live.
                                if (downloadAllowed
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    // Example: after a switch from track 2 to track 5, track 2
                                    // still says PLAYING and becomes STOPPED.
                                    if (!sameAsService || !currentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its record
                            // unchanged.
                            if (sameAsService && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, and playing states are left as
                    // they are.
                    audioLen = activity.playlist.size();
                    for (int i = 0; i < audioLen && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheAllowed
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAllowed
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(playlistUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the flag; a true result redraws every row.
            Boolean updatedUI = (Boolean)result;
            if (!isCancelled()) {
                if (updatedUI) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reads the player type, binds the player service unless a bind exists or is pending,
     * registers whichever of the three receivers are not yet registered, and refreshes the
     * controls from whatever service is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bound with the START action and player type 0; onServiceConnected continues once the
            // bind completes.
            Intent audioServiceIntent = new Intent(
                    "com.evriren.bestapp.audio.action.START",
                    null,
                    this,
                    AudioService.class
                    );
            audioServiceIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

            bindService(audioServiceIntent, playerConnection, 0x1);
        }

        if (audioServiceReceiver == null) {
            // Actions the service broadcasts; AudioServiceReceiver handles each of them.
            IntentFilter serviceFilter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.evriren.bestapp.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Result broadcasts of SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // All five playlist manager actions, including PLAYLIST_SAVED, which the receiver lets
            // through without effect.
            IntentFilter managerFilter = new IntentFilter("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.evriren.bestapp.Audio51733.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // May run before the bind completes; with no service it shows the reset state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is captured only
     * while the dialog is showing; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        boolean showingTrackInfo = trackInfoShowing;
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers, drops cached views and hides the progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio51733_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding alone is enough to unbind, because bindService has already registered the
        // connection even if it has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next start look them up again and lets refreshPlaybackUi
        // set the title afresh.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info fetch and drops the service reference and the blinker before
        // the superclass tears down the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Managed dialogs: each is created once per id and reused, with onPrepareDialog refreshing it
     * on each show. The info dialog keeps its inflated view for later filling and clears
     * trackInfoShowing on OK or cancel. The progress dialog, when cancelled during a fetch,
     * cancels the task and removes itself so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO_DIALOG :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    trackInfoShowing = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

            case DIALOG_TRACK_INFO_PROGRESS :
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default :
                return super.onCreateDialog(id);
        }
    }

    /**
     * True for a non-null URI different from lastBadHtml. With lastBadHtml null, any live stream
     * URI counts as new and its info is fetched; a URI equal to lastBadHtml skips the fetch.
     */
    private boolean hasNewBadHtml(String stream)
    {
        return stream != null && !stream.equals(lastBadHtml);
    }

    /**
     * Called when a fetch finishes. The dialog work is posted to handler so it runs on the
     * activity's thread, whichever thread calls this; the task and pending item are cleared at
     * once. The title gains the song title after two line separators when one is reported, for
     * example "Radio X", a blank line, then "Song Y". Artist, album and year are cleared, and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String trackInfo = "";
                    // LoadResult.empty() is the value onPrepareDialog passes when it skips a
                    // fetch; such a result, or null, shows only the item's title and description.
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : audioItem.title;

                        // A non-zero status selects the online label; the listener counts and
                        // bitrate each fill their own format string on a separate line.
                        trackInfo = getString(
                                metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) + lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                        ) + lineSeparator + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners
                        ) + lineSeparator + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners
                        ) + lineSeparator + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate
                        );
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO_DIALOG);

                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * For live streams, StreamInfoTask queries the stream URI and reports back through the
     * callback, which holds this activity and the item.
     */
    private void setupStreamInfoTask(AudioItem audioItem) {
        Audio51733StreamInfoCallback callback = new Audio51733StreamInfoCallback(this, audioItem);
        StreamInfoTask task = new StreamInfoTask(callback);

        trackInfoTask = task;

        task.execute(new String[]{audioItem.uri});
    }

    /**
     * Asset tracks are opened as a file descriptor under the playlist folder: for example, folder
     * "audio" and URI "a.mp3" give "audio/a.mp3", while an empty or null folder leaves the URI
     * alone. If opening fails, the fetch state is cleared and a fallback is posted. Other tracks
     * go to StreamMetadataTask with the raw URI.
     */
    private void setupLocalInfoTask(final AudioItem audioItem) {
        Audio51733TrackInfoReceiver callback = new Audio51733TrackInfoReceiver(this, audioItem);

        if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);

            trackInfoTask = task;

            try {
                String uri = audioItem.uri;

                String prefix = playlist != null ? playlist.folder : null;
                if (prefix != null) {
                    if (!"".equals(prefix)) {
                        prefix += "/";
                        uri = prefix + uri;
                    }
                }

                AssetFileDescriptor assetFd = getAssets().openFd(uri);

                task.execute(new AssetFileDescriptor[]{assetFd});
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                    handler.post(new Audio51733TrackInfoFallback(this, audioItem));
                }
            }
            return;
        }

        StreamMetadataTask task = new StreamMetadataTask(callback);

        trackInfoTask = task;

        task.execute(new String[]{audioItem.uri});
    }

    /**
     * Fills the info dialog each time it is shown; for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_DIALOG:
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows track_has_no_title instead.
                            titleText.setText(trackInfoTitle != null
                                    && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)
                            );
                        }

                        // Each section's heading, divider and text are shown together when its
                        // value is non-empty and hidden together otherwise; the same pattern
                        // repeats for album, year, stream status and description.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so the saved offset is applied after the
                                // new text has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // The fetch starts when the progress dialog is prepared, which also happens when a
                // recreated activity shows it again. Live streams are fetched only if
                // hasNewBadHtml allows it, and otherwise the dialog shows without metadata; other
                // tracks use the local task; with no item, an error is posted.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            setupStreamInfoTask(audioItem);
                        } else {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        setupLocalInfoTask(audioItem);
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio51733TrackInfoError(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the saved modes each time the menu is prepared; any mode
     * other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subItem;

        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (currentMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                int index = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share item according to shareOnToolbar and the refresh item according
     * to refreshNeeded; a progress request that arrived before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnToolbar) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The repeat items need a playlist to count as handled. The shuffle items apply their mode but
     * report not handled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionHandled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isOptionHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isOptionHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isOptionHandled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isOptionHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isOptionHandled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    startService(intent);
                }
                break;

            // A refresh saves the scroll position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text plus a remote track's URI,
                // then the playlist's current item, then the app name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentTrack.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentTrack);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, appNameId)
                    );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                isOptionHandled = false;
        }

        if (isOptionHandled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "listening to" text: the title plus whichever of album, artist and year are present
     * in parentheses, then the URI for remote tracks; with no title, the URI alone. Example: title
     * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)" inside
     * listening_to. With no title and no URI it returns "".
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String trackTitle = "";

        if (track != null) {
            if (track.title != null
                    && track.title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                if (album != null
                        && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null
                        && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null
                        && year.length() > 0) {
                    haveYear = true;
                }

                if (haveAlbum || haveArtist || haveYear) {
                    String sep = "";
                    trackTitle += track.title + " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        sep = ", ";
                        if (haveArtist) {
                            trackTitle += sep + artist;
                            sep = ", ";
                        }
                        if (haveYear) {
                            trackTitle += sep + year;
                            sep = ", ";
                        }
                    } else if (haveArtist) {
                        trackTitle += artist;

                        sep = ", ";
                        if (haveYear) {
                            trackTitle += sep + year;
                            sep = ", ";
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                } else {
                    trackTitle = track.title;
                }
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null
                        && uri.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }

        trackTitle = trackTitle.length() > 0 ? this.getString(R.string.listening_to, trackTitle) : "";
        return trackTitle;
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by its which
     * argument; the cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener buttonCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonClick)
                .setNegativeButton(android.R.string.cancel, buttonClick)
                .setOnCancelListener(buttonCancel)
                .create()
                .show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evriren.bestapp.SetRingtoneService.ERROR".equals(action)) {
                /* nop */
            }
        }
    }
}
