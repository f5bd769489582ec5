/*
 * Drives an audio playlist screen: it builds or loads a Playlist from resource arrays, shows it in
 * a RecyclerView, and forwards play, pause, seek, next and previous commands to a bound
 * AudioService through intents. Events from the player service and the playlist manager arrive as
 * local broadcasts. These are registered in onStart and unregistered in onStop, and their
 * receivers update the seek bar, time labels, title and play/pause buttons. Shuffle and repeat
 * choices persist in a private SharedPreferences file and are pushed into both the activity's
 * playlist and the service's. Context-menu groups route to ringtone, notification and alarm
 * setting (behind write-settings and storage permission flows), sharing, track-info dialogs and
 * cache download actions, while isPlayingPlaylist decides whether service events apply to this
 * screen at all.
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
 * Acts as the TrackClickListener and TrackContextMenuListener for its own PlaylistAdapter and as
 * the click listener for every transport button, so all user input funnels into onClick,
 * onTrackClick, onCreateTrackContextMenu and onContextItemSelected. Lifecycle pairs matter: onStart
 * binds the player service and registers receivers, onStop undoes both, and onPause persists the
 * list position.
 */
public class Audio51752 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO shows a spinner while a metadata task
     * runs from onPrepareDialog, and that task's result opens DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it. It is separate from the storage permission request codes 1 to
     * 3, which arrive through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_ID_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Starts at -1; onCreate replaces -1 with AppInfo.getAppNameId(this), and the value is later
     * handed to AppInfo.getName when building the fallback share text.
     */
    int appNameId = -1;

    /**
     * Together with pendingTrackIndex, remembers which context-menu action (1 ringtone, 2
     * notification, 3 alarm) and which track were chosen while a permission dialog, the settings
     * screen or the runtime permission prompt is open. Both are -1 when nothing is pending, and
     * every outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled each time by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to remember the scroll offset.
     */
    private View trackInfoView;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. Receivers
     * compare it with the no_track string to decide whether a stopped player should blank the
     * title, and it survives recreation through the StatusText key.
     */
    private String statusText;

    /**
     * Set in onCreate and assumed non-null afterwards; several methods call trackList.getAdapter()
     * without a null check.
     */
    protected RecyclerView trackList;

    /**
     * Holds the scroll position that is saved and restored: savePlaybackState reads the first
     * fully visible row and refreshTrackList scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Cached seek bar. refreshPlaybackUi looks it up again on each call and onStop clears it.
     * While it is null, the POSITION_CHANGED broadcast and progressUpdater leave the UI alone.
     */
    private SeekBar progressBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Cached title view. onStop and playTrack clear it, which makes the next setTrackTitle look it
     * up again. It also makes refreshPlaybackUi take the service's title, since that method treats
     * a null view as no title shown.
     */
    private TextView trackTitleView;

    /**
     * Default tints for the transport icons until applyTheme computes colours from the toolbar
     * theme or the toolbar swatch.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;

    /**
     * Player service obtained from the binder in playerConnection. It is null until the first
     * connection and after onDestroy, so nearly every use is guarded; onStop unbinds but leaves
     * this reference set.
     */
    private AudioService audioService;

    /**
     * serviceBound is set on connection and cleared on disconnect or in onStop; serviceStarting is
     * set when bindService is called and cleared in onStop. onStart binds only when both are
     * false, so a bind that is still connecting is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Cache service filled by cacheConnection. When it is null, the download, pre-cache and delete
     * menu actions fall back to sending intents to AudioCacheService, while cancel and restart
     * need the bound instance.
     */
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheTask;

    /**
     * The refresh action from the inflated options menu, or null before the menu is created or
     * when needRefreshAction removed it; showRefreshProgress and hideRefreshProgress act on it.
     */
    private MenuItem refreshItem;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding through the
     * playlist manager. It selects loading the saved file over building the list inline in
     * onCreate, saving in onStop and reloading in onRestart, and it is kept across recreation as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshTrackList or service connection plays track 0; onCreate sets it
     * false and every consumer clears it after one use.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingConfig;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Phase of the current-time blink; the blinkTimer runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Main-thread handler used to post dialog removal and the track-info display, so these run
     * after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed at most once, either by refreshTrackList or by onServiceConnected, and is reset to
     * -1 there.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * With -1, the primary icon colour is the contrast colour of the toolbar theme; otherwise the
     * given colour is used as is. The secondary colour, for the shuffle and repeat indicators, is
     * the toolbar colour blended with the primary one, or equal to the primary one when the theme
     * attribute does not resolve. onCreate calls this with -1, and onToolbarSwatchReady calls it
     * again with the swatch's title colour.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero theme id means the attribute is not set; primaryIconColor then keeps its
            // previous value, which on the first call is the field default.
            if (toolbarTheme != 0) {
                primaryIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryIconColor = primaryColor;
        }
        // Seeds the secondary colour so the indicators still get a tint when the blend below is
        // skipped.
        secondaryIconColor = primaryIconColor;

        int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, secondaryTheme), primaryIconColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators take the secondary tint here, but updateShuffleIcon and updateRepeatIcon
        // later retint them by mode, using the primary colour for an active mode.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Always yields "audio_event": the literal "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types, as setAudioAs does
     * through the 1, 2 and 3 mapping in saveWithPermission.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED swap in the manager's current
     * playlist, carry over the stored repeat and shuffle modes, push the list to the player
     * service and redraw it; LOADED also saves it and refreshes the playback area. NOT_LOADED
     * falls back to expanding from the resource arrays. EXPANDED and ERROR_EXPANDING stop the
     * refresh spinner started by expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it records whether the
                // service was playing the old list or had none; after the swap the comparison
                // would be made against the new list.
                boolean playingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));

                // Read before the swap so that, if preferences are unavailable, the fallback in
                // getRepeatMode and getShuffleMode takes the old list's modes rather than the new
                // one's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through this static slot; when it is null, the
                // broadcast changes nothing.
                Playlist newList = Audio51752_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs while playlist already refers to newList, so inside syncServicePlaylist
                    // both the field and the argument are the same object.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager; EXPANDED skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Same rule as in onServiceConnected: a paused player on this list makes the
                    // current time blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not supply a saved list, the list is rebuilt from the
                // resource arrays; this also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio51752_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Placed outside the null check so the spinner stops even when the manager
                // produced no list.
                hideRefreshProgress();
            } else if ("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING needs action,
                // since it is the only failure tied to the spinner.
                String status = intent.getStringExtra(
                        "com.evriren.bestapp.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR actions; its onReceive changes no
     * state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evriren.bestapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Translates player service broadcasts into UI changes, but only while the service is playing
     * this activity's playlist; otherwise another screen's list would overwrite this one's
     * controls. STATE_CHANGED switches buttons, blinking and progress and then redraws the rows.
     * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR write into the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                // The extra carries a PlaybackState name; Enum.valueOf throws NullPointerException
                // if it is missing and IllegalArgumentException if it is not a constant.
                String playState = intent.getStringExtra("com.evriren.bestapp.extra.STATE");

                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playState)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Only the paused state starts the blink; every other state stops it, which
                    // also makes the time label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is null after onStop until refreshPlaybackUi runs, so it is
                        // looked up here to make sure a stop still resets progress.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder, which stays as it is. A null statusText also leaves the
                        // title unchanged.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    // During preparation the pause button already shows, the service's title is
                    // displayed, and progress restarts at 0:00 before any position broadcast
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Redraws every row because the rows reflect which track is current and whether it
                // plays.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while progressBar is null, that is, after onStop
                // and before the next refreshPlaybackUi.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION",
                            0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent.getStringExtra(
                        "com.evriren.bestapp.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track placeholder. Non-empty text while
                // stopped blanks the title unless the placeholder is already shown. For example,
                // with statusText "Track A" and a stopped service, an incoming "Track B" sets the
                // title to "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            (statusText.equals(getString(R.string.no_track)) == false)) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a missing message leaves the title untouched.
                String message = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which savePlaybackState and refreshTrackList use for the list
     * position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored preference decides, defaulting to OFF when the key is absent; the playlist,
     * service and OFF fallbacks run only when prefs is null. A stored string that is not a
     * RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;

        prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL; the
     * fallbacks run only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;

        prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row under listIndex, or 0 when
     * findFirstCompletelyVisibleItemPosition reports -1 (for example, an empty list). When a
     * playlist exists, it also stores the list's playback state name and current index. Nothing is
     * written before onCreate has created layoutManager. commit writes synchronously; onPause and
     * the refresh action call this.
     */
    private void savePlaybackState() {
        int listPosition = 0;

        if (this.layoutManager != null) {
            listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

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
     * After the base class's delayed load, fills the content ad container; onCreate fills the same
     * container once at startup.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The intent carries only the file name; the list itself is published through
     * setCurrentPlaylist before the manager service is started with the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51752.PlaylistManager.action.SAVE", null,
                this, Audio51752_PlaylistManager.class);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);

        Audio51752_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    /**
     * Asks the manager to read AUDIO_PLAYLIST_FILENAME, passing maxAge in milliseconds; the
     * outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast. onCreate
     * passes 0 when a track-info dialog is being restored and 1000*60*60*24 = 86,400,000 (one day)
     * otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evriren.bestapp.Audio51752.PlaylistManager.action.LOAD", null, this,
                Audio51752_PlaylistManager.class);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Undoes onStart: cancels background cache work, unbinds the player, unregisters the three
     * receivers and drops cached views. An expandable list is saved first unless the manager is
     * already saving it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio51752_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting is cleared along with serviceBound so that the next onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        // Each field is nulled after unregistering because onStart creates a receiver only when
        // the field is null.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;

        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;

        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;

        }

        // Forces fresh lookups after a restart; while progressBar is null, position updates and
        // progressUpdater stop touching the seek bar.
        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the playback area from the player service. When the service plays this playlist,
     * the seek bar is enabled, set to the track's duration, positioned and given a seek listener,
     * and a one-second updater starts if audio is playing. Otherwise everything resets: a disabled
     * bar at 0, 0:00 labels, the no_track title, no blinking and a redrawn list. Callers include
     * onStart, the service connection, playTrack and the LOADED broadcast.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when none is known yet or
                    // the placeholder is shown, so an error message set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and the bar and label then show 0
                    // and 0:00. Duration is handled the same way below.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the self-reposting progressUpdater chain, which keeps running every
                    // second while the service plays.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener is installed on every refresh, replacing the previous one.
                progressBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only drags by the user seek; setProgress calls from the
                                // broadcasts and progressUpdater report fromUser false and so
                                // never reach seekTo. If the service now plays another list, the
                                // label follows the drag but no seek is sent.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                        });

                // updatePlayPauseButtons applies the isPlayingPlaylist check again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * File name shared by save, load and expand, so all three refer to the same stored playlist.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio51752_playlist.json";

    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance when the two are the same playlist, after which both sides share one object.
     */
    private Playlist playlist;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast so rapid mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Feature switches, all true here; they decide which context-menu items onCreateTrackContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;

    /**
     * showShareAction keeps the share item in the options menu; shareAllowed gates the per-track
     * share entry.
     */
    private boolean showShareAction = true;
    private boolean shareAllowed = true;
    /**
     * True when showRefreshProgress was requested before the refresh item existed;
     * onCreateOptionsMenu replays the request, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible; showTrackInfo sets it and the
     * dialog's OK and cancel listeners clear it. onPrepareDialog fills the dialog only when it is
     * set.
     */
    boolean showingTrackInfo;

    private int toolbarColor;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues into saveWithPermission, which checks the storage permission
     * next; otherwise the pending request is dropped. The base class is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ID_REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play hands this playlist to the service and sends its play action with
     * the list's current index; pause and stop send their actions. Previous and next go to the
     * service only when it plays this list, and otherwise just move the local selection. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back; shuffle toggles between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this list first so that the TRACK_INDEX extra refers to
                        // it; startIndex is reset to 0 each time the list is handed over.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        // Falls back to 0 only when there is no playlist; a list without a current
                        // track passes its own getCurrentIndex value, which other checks here
                        // treat as -1.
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
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays something else, only the local cursor moves and the
                    // rows are redrawn; nothing is sent to the service.
                    if (this.isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (this.isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_repeat: {
                    // Example: with REPEAT_MODE stored as ONE_TRACK, a tap selects ALL_TRACKS and
                    // toasts repeating_all_songs; the next tap returns to OFF.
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
                }
                break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    /**
     * Formats an item for sharing as the title followed by the non-empty artist, album and year in
     * parentheses, then passes it through the listening_to string. For example, title "T", artist
     * "A", no album and year "2010" give "T (A, 2010)". A title with no details stays bare, and a
     * stream gets its uri appended after a space. An untitled item uses only its uri, or an empty
     * description if that is empty too.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        boolean showArtist;
        boolean showAlbum;
        boolean showYear;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                showArtist = artist != null && artist.length() > 0;
                showAlbum = album != null && album.length() > 0;
                showYear = year != null && year.length() > 0;

                // The opening parenthesis is added only when at least one detail exists, so a
                // title alone never gets empty parentheses.
                if (showArtist || showAlbum || showYear) {
                    description = title + " (";

                    if (showArtist) {
                        description += artist;

                        if (showAlbum) {
                            description = description + ", " + album;
                        }
                        if (showYear) {
                            description = description + ", " + year;
                        }
                    } else if (showAlbum) {
                        description += album;

                        if (showYear) {
                            description = description + ", " + year;
                        }
                    } else if (showYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // Stream items also expose their uri so the shared text includes the link.
                if (item.isRemote()) {
                    String url = item.uri;

                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * The group id chooses the action and the item id carries the track index, since
     * onCreateTrackContextMenu adds items with the row position as id. Groups 1 to 3 set a ringtone,
     * notification or alarm sound behind the write-settings check, 4 shares and 6 opens track
     * info. Groups 11 to 13 start, pre-cache or cancel downloads, 14 and 15 play, 16 and 17 pause
     * or stop the current track, 18 restarts it and 19 deletes its cached copy. Unknown groups and
     * an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean handled = false;
        Intent intent = null;

        int itemId = menuitem.getItemId();

        if (itemId != -1) {
            switch (menuitem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Below API 23 canWriteSettings is always true, so the storage check in
                        // saveWithPermission follows at once; otherwise the request is parked in
                        // the pending fields and the settings screen is offered.
                        if (this.canWriteSettings()) {
                            saveWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (this.canWriteSettings()) {
                            saveWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (this.canWriteSettings()) {
                            saveWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // 4 = Share
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String subject =
                                        describeTrack(item);
                                // The app-name subject is used when describeTrack finds nothing to
                                // say.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();

                            // Stored for onPrepareDialog, which picks the metadata task for this
                            // item when the getting-info dialog is prepared; the same field is
                            // saved as GettingTrackInfo across recreation.
                            pendingInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // 11 = Download
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Download-and-play builds a play intent for AudioService aimed at this
                        // track, playlist id and manager prefix. It attaches a PendingIntent that
                        // reloads the playlist through the manager, then hands the play intent to
                        // the cache service as the autoplay intent. Live streams and
                        // non-downloadable items are ignored.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            Intent intentDownload;
                            boolean localFile = false;
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras and share
                            // a request code resolve to the same token.
                            int requestCode = IdGenerator.next();

                            Playlist list = this.playlist;
                            String title = item.title;

                            intentDownload = new Intent("com.evriren.bestapp.audio.action.PLAY",
                                    null, this, AudioService.class);

                            intentDownload.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", itemId);
                            intentDownload.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                intentDownload.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID",
                                        list.id);
                            }
                            intentDownload.putExtra(
                                    "com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio51752_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intentDownload.putExtra("com.evriren.bestapp.extra.TITLE", title);
                            }

                            // intent is reused here for the manager's load intent; it is wrapped
                            // below and travels inside the play intent as PLAYLIST_LOAD_INTENT.
                            intent = Audio51752_PlaylistManager.buildLoadIntent(
                                    this, AUDIO_PLAYLIST_FILENAME);

                            PendingIntent pdlIntent =
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            intent, 0);

                            intentDownload.putExtra(
                                    "com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT", pdlIntent);

                            PendingIntent defIntent =
                                    PendingIntent.getService(this, requestCode,
                                            intentDownload, 0);

                            // With a bound cache service the download is started directly.
                            // Otherwise the same request, with AUTOPLAY true and the play
                            // PendingIntent, is sent as a DOWNLOAD intent to AudioCacheService.
                            if (defIntent != null) {
                                if (this.cacheService != null) {
                                    cacheService.download(item.uri,
                                            localFile, true, defIntent);
                                } else {
                                    intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.evriren.bestapp.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT",
                                            defIntent);
                                    this.startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // 12 = Pre-cache
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Pre-cache sends the same download request without autoplay, either
                        // directly or as a DOWNLOAD intent with AUTOPLAY false.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri);
                            } else {
                                intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.evriren.bestapp.extra.FROM_URI", item.uri);
                                intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY",
                                        false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // 13 = Cancel download
                case 13:
                    // Cancelling needs the bound cache service; without it, the selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // 14, 15 = Play
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // 16 = Pause
                case 16:
                    // Pause and stop act only when this list is the one in the service and the
                    // chosen row is its current track; playback after a load is switched off
                    // before the action is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());

                            this.startService(intent);
                        }
                    }
                    break;

                // 17 = Stop
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());

                            this.startService(intent);
                        }
                    }
                    break;

                // 18 = Start from beginning
                case 18:
                    // Restart: if the row is the service's current track, the player seeks to 0
                    // and the cached progress for its uri is reset. For any other row only the
                    // cached progress is reset, which needs the bound cache service. Rows are
                    // redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean restart = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            restart = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                restart = true;
                            }
                        }

                        if (restart) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // 19 = Delete cached item
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                intent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.evriren.bestapp.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns straight away, so unknown groups skip handled = true.
                    return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuitem);
        }

        return handled;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. An empty list carrying the
     * cache key, automatic source, current modes and the class-name id is published through
     * setCurrentPlaylist. The manager is then asked to EXPAND it from the file, title, description
     * and type arrays and to save the result. Completion arrives as PLAYLIST_EXPANDED or
     * ERROR_EXPANDING, and both hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51752.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio51752_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51752/playlist_413469_341420_51752";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Same cache key and id as the list built inline in onCreate, so both ways of building
        // produce matching playlists.
        builder.id = getClass().getName();
        Playlist pl = builder.build();
        Audio51752_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51752_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51752_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51752_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51752_track_types);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51752_activity_title);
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
     * Creates the screen in a fixed order: inflate the music controls, wire every transport button
     * to onClick, set up the RecyclerView, restore saved state, read the AutoPlayTrack extra, then
     * obtain the playlist. An expandable list is loaded asynchronously from the saved file, a
     * plain one is built at once from resources, and nothing new is started while the manager is
     * already expanding. Audio routing, ads, display rotation and a first theme pass come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51752_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own id.
            musicControlsStub.setInflatedId(-1);

            View v = musicControlsStub.inflate();
            // If inflation produced no view, the stub is hidden so it takes no space.
            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is required, because later code calls trackList.getAdapter() without null
        // checks.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showInfo = false;
        // Restores the track-info dialog contents, the status title and the refresh and expandable
        // flags written by onSaveInstanceState; the keys must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means the getting-info dialog was open; showInfo then forces a fresh
            // load with maxAge 0.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the saved title; setTrackTitle also stores it in statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay; the value is consumed by refreshTrackList or
            // onServiceConnected.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only the intent's explicit track can autoplay from here.
        autoPlayFirst = false;

        // When the manager is not already expanding, this decides how to obtain the list. If it is
        // expanding, no second expansion is started and the PLAYLIST_EXPANDED broadcast delivers
        // the result.
        if (!Audio51752_PlaylistManager.isExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio51752_track_types,
                            R.array.Audio51752_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no dialog being restored, maxAge is 1000*60*60*24 = 86,400,000 ms,
                // so a saved list up to a day old may be reused; restoring a dialog passes 0.
                long maxAge = (showingTrackInfo || showInfo) ? 0 : (1000*60*60*24);
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same key, source, modes and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio51752/playlist_413469_341420_51752";
                builder =
                        builder.withResources(this,
                                R.array.Audio51752_track_files,
                                R.array.Audio51752_track_titles,
                                R.array.Audio51752_track_descriptions,
                                R.array.Audio51752_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // Restored state already holds playlistExpandable and needRefreshAction, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio51752_track_types,
                                R.array.Audio51752_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while the manager is loading; showRefreshProgress defers this
            // through refreshAnimating if the menu has not been created yet.
            if (Audio51752_PlaylistManager.isLoading(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // First tint pass using the theme; onToolbarSwatchReady repeats it once a swatch colour is
        // known.
        applyTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * DIALOG_TRACK_INFO inflates audio_track_info into trackInfoView, which onPrepareDialog fills
     * before every showing; its OK and cancel listeners clear showingTrackInfo.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose work is started in
     * onPrepareDialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts the running task and removes the dialog,
                        // so the next showDialog builds and prepares a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            Audio51752.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Validates the request before starting SetRingtoneService: external storage must be mounted,
     * a playlist must exist, trackIndex must be valid and the item must not be a live stream. A
     * ringtone also needs telephony, while notification and alarm sounds do not. Each refusal is
     * reported with a toast, and the service's answer comes back as RINGTONE_SET or ERROR.
     */
    private void setAudioAs(int type, int trackIndex) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        String label;

                        label = this.getTypeLabel(type);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
                    } else {
                        // On devices without a phone radio only the ringtone type is refused;
                        // notification and alarm sounds proceed.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);

                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", type);

                            this.startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String label;

            label = this.getTypeLabel(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, label),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the list menu, forces share into the toolbar when enabled, and keeps the refresh
     * item only when needRefreshAction is set. A spinner requested before the menu existed is
     * replayed here through refreshAnimating. The base class's three-argument variant finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.audio_list_options_menu;
        inflater.inflate(menuResId, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // showRefreshProgress now finds refreshItem, acts on it and clears refreshAnimating.
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's current track title (unless it is the placeholder) plus its
     * stream uri. Without a service track it describes the local current item, and with nothing at
     * all it falls back to the app name. Stop sends the service's stop action, refresh saves the
     * scroll position and re-expands, and the submenu items set shuffle or repeat without a toast.
     * Anything left with result false is also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The Share item
            case R.id.share:
                String message = "";

                // Example: a service track titled "T" streamed from uri U gives the listening_to
                // text for "T", a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        String uri = item2.uri;

                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                result = true;
                break;
            // The Stop item
            case R.id.stop:
                if (audioService != null) {
                    Intent i2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(i2);
                }

                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Shuffle items leave result false, so super.onOptionsItemSelected is also called for
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items are applied only when a playlist exists; without one, they also fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                result = true;
                break;
        }

        if (result == false) {
            // Pass it up to be handled if it wasn't for us
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return result;
    }

    /**
     * Checks the submenu entries that match the stored modes. For example, a stored REPEAT_MODE of
     * ALL_TRACKS checks repeat_mode_all, and OFF keeps the initial choice, repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change retention; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Only expandable lists react on restart. After ads resume, the manager's persisted status
     * decides: EXPANDED re-expands, and SAVED reloads a saved file up to one day old (86,400,000
     * ms). Any other status leaves the current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio51752_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * For DIALOG_TRACK_INFO, writes the stored fields into trackInfoView, falling back to
     * track_has_no_title, and shows each optional section with its heading and separator only when
     * its text is non-empty. For DIALOG_GETTING_TRACK_INFO, starts the task matching
     * pendingInfoItem, whose result reaches showTrackInfo; with no pending item, the spinner
     * removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is reshown without showTrackInfo having filled the
                // fields.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the scroll view's
                                // content has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;

                    // Live items fetch stream info only when their uri differs from lastBadHtml;
                    // otherwise the dialog opens at once with LoadResult.empty(), which shows just
                    // the title and description.
                    if (item.type.isLive()) {
                        if (isNewTrackHtml(item.uri)) {
                            Audio51752StreamInfoCallback audioTrackInfoReceiver =
                                    new Audio51752StreamInfoCallback(this, item);

                            pendingInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(audioTrackInfoReceiver);
                            infoTask = streamInfoTask;

                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        Audio51752TrackInfoReceiver audioTrackInfoReceiver =
                                new Audio51752TrackInfoReceiver(this, item);

                        pendingInfoItem = item;

                        // Assets are opened through the AssetManager and their metadata is read
                        // from the file descriptor; other items go to StreamMetadataTask with
                        // their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(audioTrackInfoReceiver);
                            infoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ioe) {
                                // A missing asset clears the task state and removes the spinner;
                                // the removal is posted so it happens after this prepare call
                                // returns.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio51752TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(audioTrackInfoReceiver);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // There is nothing to load, so the spinner removes itself on the next
                    // main-loop turn.
                    if (handler != null) {
                        handler.post(new Audio51752TrackInfoError(this));
                    }
                }

                break;
        }
    }

    /**
     * Second stage of setting a sound, after the write-settings check. It records the request,
     * then either asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog first when the
     * system suggests one, or, when already granted, calls setAudioAs with the type for code 1, 2
     * or 3. The request code doubles as the permission request code so onRequestPermissionsResult
     * can tell the three actions apart.
     */
    private void saveWithPermission(int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackId;

        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the parameter, since
                                        // the dialog answers later; the pending fields still hold
                                        // this request unless another one has replaced them.
                                        ActivityCompat.requestPermissions(Audio51752.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAudioAs(RingtoneManager.TYPE_RINGTONE, trackId);
                    break;

                case 2:
                    setAudioAs(RingtoneManager.TYPE_NOTIFICATION, trackId);
                    break;

                case 3:
                    setAudioAs(RingtoneManager.TYPE_ALARM, trackId);
                    break;

                default:
                    break;
            }
            // Pending state is cleared only on the granted path; the request paths keep it for
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage permission request from saveWithPermission: when granted, codes 1, 2 and
     * 3 set the ringtone, notification or alarm sound for pendingTrackIndex. An empty grantResults
     * array, which the platform reports for an interrupted request, counts as denied. The pending
     * fields are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writes the keys onCreate reads back: the pending info item, the dialog fields, the title
     * text and the refresh and expandable flags. The dialog's scroll offset is captured only while
     * it is shown; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is active or under way, registers whichever of the
     * three local receivers are not yet registered, and redraws the playback area. Until
     * onServiceConnected runs, audioService may still be null, and refreshPlaybackUi then shows
     * the stopped layout.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel with the binding intent, and playerConnection completes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evriren.bestapp.Audio51752.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the current state immediately; the service connection calls it again once
        // audioService is available.
        refreshPlaybackUi();
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary tint. SHUFFLE keeps the
     * current drawable and uses the primary tint, so the stronger colour marks the active mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, reshuffling it when turning shuffle on, then to the
     * service's list. It then updates the icon and persists the mode as PLAYLIST_MODE. A null or
     * empty message, as the menu path passes, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled unless hasSameOrder reports that it already
                    // follows this list; with no local list, it is always reshuffled.
                    if (!svcList.hasSameOrder(playlist)) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary tint. ONE_TRACK swaps to
     * the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the primary tint so the
     * active mode stands out.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the icon, persists the mode as
     * REPEAT_MODE and toasts when a message is given; getRepeatMode reads the stored value first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the shared Toast on first use with empty text, then reuses it by setting the new
     * message and showing it again.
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
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * plays this list, play otherwise. Buttons are looked up lazily and skipped if absent from the
     * layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * API 23 introduced write-settings as special access; earlier versions grant it with the
     * manifest, so this returns true for them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Treats a missing TelephonyManager as a phone and reports false only for PHONE_TYPE_NONE; the
     * result gates the ringtone menu item and the ringtone path in setAudioAs.
     */
    private boolean hasPhoneService() {
        TelephonyManager systemService =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return systemService == null ||
                systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First stage of setting a sound when system settings cannot be written: it records the
     * request and offers to open the write-settings screen for this app. Continuing returns
     * through onActivityResult with REQUEST_ID_REQUEST_MANAGE_WRITE_SETTINGS; declining or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.evriren.bestapp"));
                                startActivityForResult(intent, REQUEST_ID_REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * The same click listener is given for both buttons, so it must branch on the which argument,
     * as both callers do; the separate cancel listener lets callers clear pending state on
     * dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * refreshAnimating ends up true only when there is no menu item yet, which records the request
     * for onCreateOptionsMenu. With an item present, the request is carried out now and nothing is
     * left pending.
     */
    private void showRefreshProgress() {
        MenuItem item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        }

        refreshAnimating = (item == null);
    }

    /**
     * Also clears any deferred request, so a later menu creation will not restart the spinner.
     */
    private void hideRefreshProgress() {
        MenuItem item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        refreshAnimating = false;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service holds a list that
        // neither matches nor isSamePlaylist the new one, it is left untouched. For the same list in a
        // different form, the service's current index is kept when it still points at the track
        // the service is on. Otherwise the service's current item is searched for in the new list,
        // first as an item and then by uri. Example: service index 3 no longer holds its current
        // item, which is found at 5 in the new list, so index 5 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows render the right playing or
                // paused marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the playlist to the recycler, creating the PlaylistAdapter once with this activity as
     * both listeners and otherwise just swapping its list, then scrolls to the saved listIndex.
     * With a service bound, it also serves a pending autoplay once. The requested track, or track
     * 0 when autoPlayFirst is set, plays only if the service is preparing or is paused on another
     * list.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio51752);

            this.trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listItemIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listItemIndex);
            }
        }

        // Without a service, the autoplay request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            Playlist serviceList;

            if (autoPlayTrackIndex >= 0) {
                serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared whether or not playback started, so the request runs at most once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Sets the list's current index first, then returns if the adapter has no item at that
     * position; the index stays set even when nothing plays. Otherwise it gives the list to the
     * service and sends its play action with TRACK_INDEX. It then either binds the service, when
     * not yet bound, or refreshes the playback area.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter)adapter).getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // show the new track's title.
            this.trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                // When the service is not yet bound, the same intent is used to bind;
                // serviceStarting keeps onStart from issuing a second bind.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the row position as every item's id and the group id naming
     * the action for onContextItemSelected: 6 track info, 1 ringtone (only on phones), 2
     * notification, 3 alarm, 4 share. Invalid positions get no items.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes array.
        return this.getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // When the swatch supplies a colour, the music controls bar takes it as its background.
        // applyTheme then runs with the title colour, and a title colour of -1 makes it fall back
        // to the theme-derived colour.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                int color = this.toolbarColor;

                layout.setBackgroundColor(color);
            }
        }

        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Core guard for UI updates: true only with a bound service and a local playlist that isSamePlaylist
     * the service's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use and caches it; if the layout lacks it, the call does nothing.
     * setTotalTimeText works the same way.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Contents of the track-info dialog: showTrackInfo writes them, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched and the task fetching it; both are cleared when the
     * result arrives, on cancel, on an asset error and in onDestroy.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared with a live item's uri by isNewTrackHtml; volatile makes writes visible across
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * Reconciles cache records with the playlist off the main thread. For each item known to the
     * cache, it clears the downloaded flag when the file is gone and, for records marked
     * DOWNLOADED, restores the flag or resets status to NONE. With the player service present, it
     * also requeues QUEUED items when auto-queuing is on, turns stale PLAYING or STREAMING marks
     * into STOPPED, and sets the current track's status from the player. It returns whether
     * anything changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask
            extends AsyncTask<Playlist,Void,Boolean> {
        /**
         * Read on the background thread for the playlist and both services, so it must be assigned
         * before execute.
         */
        Audio51752
                activityReference;

        @Override
        protected Boolean doInBackground(Playlist... params) {
            boolean changed = false;

            Playlist playlist = activityReference.playlist;
            AudioCacheService cacheService = activityReference.cacheService;
            AudioService audioService = activityReference.audioService;

            if (playlist != null && cacheService != null) {
                // When isCacheAvailable returns false, the file checks below always give false, so every
                // downloaded flag is cleared and every DOWNLOADED status is reset to NONE.
                boolean radicalCleanup =
                        CacheSettings.isCacheAvailable();
                boolean autoQueuing =
                        CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current track.
                    AudioItem current = !playingThis ?
                            AudioItem.empty() :
                            audioService.getCurrentItem();

                    int size = playlist.size();
                    // The size is read once, and the loop also ends early once the task is
                    // cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean itemIsCurrent = item.isSameTrack(current);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cItem =
                                        cacheService.getItem(uri);

                                if (cItem.pinned) {
                                    boolean fileExists = radicalCleanup && cacheService != null &&
                                            cItem.fileName != null && cItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cItem.fileName)).exists();

                                    if (!fileExists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileActuallyExists = radicalCleanup && cacheService != null &&
                                            cItem.fileName != null && cItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cItem.fileName)).exists();

                                    if (fileActuallyExists) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cItem.state;
                                // With auto-queuing on, QUEUED items that are downloadable and not
                                // live are handed to downloadItem again.
                                if (autoQueuing && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        cacheService.downloadItem(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark survives only on the track the
                                    // service is actually on in this list.
                                    if (!playingThis || !itemIsCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // as it is.
                            if (playingThis && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.hasItem(uri)) {
                                CacheItem cItem =
                                        cacheService.getItem(uri);

                                if (cItem.pinned == true) {
                                    boolean fileExists = radicalCleanup && cacheService != null &&
                                            cItem.fileName != null && cItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cItem.fileName)).exists();

                                    if (!fileExists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileActuallyExists = radicalCleanup && cacheService != null &&
                                            cItem.fileName != null && cItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cItem.fileName)).exists();

                                    if (fileActuallyExists) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (playlist != null) {
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled()) {
                if (changed == true && activityReference.trackList != null) {
                    RecyclerView.Adapter adapter = activityReference.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * On connection, takes the service from the binder, marks it bound, redraws, and restarts the
     * blink if the player is paused on this list. It then reconciles lists: an empty service
     * adopts this playlist, a service holding the same playlist lends its instance to the activity
     * and adapter, and a service playing another list is left alone. Any pending autoplay runs
     * next, and the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            ServiceBinder binder = (ServiceBinder) obj;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // From here on, the activity and the service share one Playlist
                            // object, so local changes such as shuffle or setCurrentIndex affect
                            // the service's list directly.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit AutoPlayTrack index takes precedence over autoPlayFirst; both
                    // are cleared after use.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean isNewTrackHtml(String html) {
        // True when html is non-null and differs from lastBadHtml; callers pass an item's uri
        // here.
        boolean isNew = html != null && !html.equals(lastBadHtml);

        return isNew;
    }

    /**
     * May be called when a task completes. It clears the task state at once and does the UI work
     * in a runnable posted to the main-thread handler. That runnable removes the spinner, fills
     * the dialog fields from the item and result, and opens DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // LoadResult.empty() is compared by identity; that result, or null, gives the
                    // bare title and no statistics.
                    if (result != null && result != LoadResult.empty()) {
                        String endl = System.getProperty("line.separator");

                        // Example: title "T" and now-playing "N" give "T", two line separators,
                        // then "N".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online when status is non-zero and offline
                        // otherwise, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + endl +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + endl +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + endl +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + endl +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top of the dialog; a restored dialog uses the
                    // saved offset instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * On connection, stores the cache service, marks it bound, passes audio_cache.dat to
     * setCurrentItem and merges Audio51752_cache.dat through loadAndMerge. On disconnect, the
     * bound flag and cacheTask are cleared while cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            ServiceBinder binder = (ServiceBinder) obj;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audio51752_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it; starting from false, the first tick hides
     * the current time and the second shows it. Ticks do nothing while the time view is not
     * cached.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    void stopBlinking() {
        // Forces the label visible after stopping, so the blink never leaves it hidden; does
        // nothing if the view is not cached yet.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and label from the service's position and re-posts itself one second later
     * while the service plays. It stops when playback ends, when the service is gone, or when
     * onStop has cleared progressBar. A position of -1 is passed to setProgress, which clamps it
     * into the bar's range, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
