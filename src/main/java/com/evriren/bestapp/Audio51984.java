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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * Registers itself in onCreate as the click listener of the control buttons, and as the track
 * click and context menu listener of the PlaylistAdapter that refreshList creates.
 */
public class Audio51984 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected clears serviceBound but keeps this reference, so most methods test
     * audioService for null rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). setTrackInfo fills them,
     * onSaveInstanceState(Bundle) saves them and onCreate restores them, so the dialog can be
     * rebuilt after recreation; trackInfoScrollY is the scroll offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
     * parcelable so that a recreated activity restarts the fetch in onPrepareDialog. It is cleared
     * when the result dialog is shown or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The info task now running; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by isNewUrl to decide whether a live stream's info is fetched again; it is carried
     * across recreation through the saved state.
     */
    volatile String lastUrl;
    /**
     * True when Playlist.isExpandable reports the resource track list as expandable. The playlist
     * then comes from the manager service and is saved again in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by refreshList and onServiceConnected, which play track 0 and clear it; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the menu's refresh entry, null before the menu exists or when the item was
     * removed. progressPending remembers a progress request made before the menu existed.
     * refreshPending decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * True while the info dialog is up; its OK and cancel listeners clear it. It is saved so that
     * the dialog state and the playlist load age survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here. After onServiceConnected adopts the service's playlist, it is the very
     * instance the service plays, so changes made to it also reach the player.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    /**
     * Views found lazily by their setters and by updatePlayButtons. onStop and playTrack null some
     * of them so that they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads it from AppInfo; it gives the app name for the share fallback text.
     */
    int appNameId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that
     * waits for a permission step. -1 in both means nothing is pending, and each branch of the
     * flow resets them when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * rather than queuing another one.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. Both start from the same constant and are replaced by
     * applyToolbarTheme, which runs from onCreate and onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBinding records that bindService was
     * called and stays set until onStop, which unbinds when either flag is true, so a bind still
     * in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and the share action; all start true, and the shown
     * code only reads them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * thread that owns the views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or
     * onServiceConnected plays it, whichever first finds both a playlist and a service, and then
     * resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService, bound in onStart or in playTrack and unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio51984.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio51984.this.serviceBound = true;
            // refreshPlayerUi runs before the playlist reconciliation below. Its gate
            // isPlayingPlaylist compares with isSamePlaylist rather than identity, so the bar
            // already shows the player's state even before the instance is adopted.
            Audio51984.this.refreshPlayerUi();
            Audio51984.isDebugEnabled();
            // A paused player of our playlist starts the time label blinking, as the Paused
            // broadcast does in AudioServiceReceiver.
            if (Audio51984.this.audioService != null
                    && Audio51984.this.isPlayingPlaylist()
                    && Audio51984.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                Audio51984.this.blinkCurrentTime();
            }

            // Reconciliation has three cases. If the service holds a non-empty playlist that
            // isSamePlaylist ours, we adopt the service's instance so the current index and state follow
            // the player. If the service holds an empty or null playlist, ours is handed to it. If
            // it holds a different non-empty playlist, both are left alone.
            if (Audio51984.this.playlist != null && Audio51984.this.audioService != null) {
                Playlist currentPlaylist = Audio51984.this.audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Audio51984.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Audio51984.this.playlist = currentPlaylist;
                        // Every path in this class that hands the service a playlist also resets
                        // startIndex to 0 and, where shown, passes the autostart flag. Keep these
                        // together when adding another path.
                        Audio51984.this.audioService.startIndex = 0;
                        Audio51984.this.audioService.setAutoStart(Audio51984.isAutoStartEnabled());
                        Audio51984.isAutoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio51984.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance, so the rows follow
                            // the player's index and state.
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Audio51984.this.audioService.setPlaylist(Audio51984.this.playlist);
                    Audio51984.this.audioService.startIndex = 0;
                    Audio51984.this.audioService.setAutoStart(Audio51984.isAutoStartEnabled());
                }
                Audio51984.isAutoStartEnabled();

                // Auto-play runs only inside this block, so it waits until both a playlist and a
                // service exist. Unlike refreshList, this path plays without checking whether the
                // service is stopped or paused. autoPlayTrack takes precedence over
                // autoPlayPending, and both end up cleared.
                if (Audio51984.this.autoPlayTrack >= 0) {
                    Audio51984.this.playTrack(Audio51984.this.autoPlayTrack);
                    Audio51984.this.autoPlayTrack = -1;
                    Audio51984.this.autoPlayPending = false;
                } else if (Audio51984.this.autoPlayPending) {
                    Audio51984.this.playTrack(0);
                    Audio51984.this.autoPlayPending = false;
                }
            }

            // make sure our playlist has the existing repeat and shuffle mode
            Audio51984.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            Audio51984.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it calls setCurrentItem with audio_cache.dat
     * and loadAndMerge with this screen's cache file. On disconnect it clears cacheBound and
     * cacheHelper but leaves audioCacheService set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio51984.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio51984.this.cacheBound = true;
            Audio51984.this.audioCacheService.setCurrentItem("audio_cache.dat");
            Audio51984.this.audioCacheService.loadAndMerge("Audio51984_cache.dat");
            Audio51984.isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio51984.this.cacheBound = false;
            Audio51984.this.cacheHelper = null;
            Audio51984.isAutoStartEnabled();
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The null check covers ticks that arrive before the time view has been looked up.
            if (Audio51984.this.currentTimeView != null) {
                Audio51984.this.currentTimeView
                        .setVisibility(Audio51984.this.titleBlinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                Audio51984.this.titleBlinkVisible = !Audio51984.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. Each run copies the position to the seek bar
     * and time label, and posts itself again on the seek bar only if isPlaying, so the loop ends
     * by itself on pause or stop. refreshPlayerUi starts it, including when AudioServiceReceiver
     * gets the Playing state.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio51984.this.audioService != null) {
                if (Audio51984.this.seekBar != null) {
                    int position = Audio51984.this.audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted -1.
                    if (position != -1) {
                        Audio51984.this.seekBar.setProgress(position);
                        Audio51984.this.setCurrentTime(Audio51984.formatTime(position));
                    } else {
                        Audio51984.this.seekBar.setProgress(position);
                        Audio51984.this.setCurrentTime("0:00");
                    }

                    if (Audio51984.this.audioService.isPlaying()) {
                        Audio51984.this.seekBar.postDelayed(Audio51984.this.progressRunnable, 1000L);
                    }
                    // Without a seek bar the runnable is not posted again, so polling stops until
                    // refreshPlayerUi restarts it.
                    return;
                }
                Audio51984.isDebugEnabled();
            }
        }
    };

    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * True only when the cache service is connected, the stored file name is non-empty and a file
     * exists at the path the cache service gives for it. CacheSyncTask uses this to tell whether a
     * downloaded entry still has its file.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Appends the available details in brackets. For example, title "A", artist "B", year "2000"
     * gives "A (B, 2000)". Album and year only give "A (C, 2000)", and year only gives "A (2000)".
     * A sharable item adds a space and its url. Without a title the url is used, and a null item
     * gives an empty text. A non-empty text is wrapped in listening_to; an empty one is returned as is.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With all three details, title A, artist B, album C and year 2000 give A (B, C,
                // 2000). When none of them is present the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // listening_to is a format string that takes the text. The share paths test for the empty
        // result and use the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the sound flow. It is entered from onContextItemSelected when settings may
     * already be written, and from onActivityResult after the settings screen. The pending fields
     * are stored first because the outcome arrives later in onRequestPermissionsResult or in the
     * dialog listener, which read those fields instead of the arguments.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED; any other value means the storage permission
        // still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog appears only when the platform says one should be shown. Its
            // positive button requests the permission with the stored code; the negative button,
            // any other button or a cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
                        switch (which) {
                            case -2:
                                Audio51984.this.pendingRequestCode = -1;
                                Audio51984.this.pendingTrackType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio51984.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio51984.this.pendingRequestCode);
                                return;
                            default:
                                Audio51984.this.pendingRequestCode = -1;
                                Audio51984.this.pendingTrackType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio51984.this.pendingRequestCode = -1;
                        Audio51984.this.pendingTrackType = -1;
                    }
                });
                return;
            }
            // Requesting leaves the pending fields set. onRequestPermissionsResult uses
            // pendingTrackType as the track index and then clears both fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the permission already held, the request code maps to a sound type: 1 to 1, 2 to 2
        // and 3 to 4, which are the values getSoundTypeName names as ringtone, notification sound
        // and alarm sound. An unknown code does nothing.
        switch (requestCode) {
            case 1:
                setRingtoneSound(trackIndex, 1);
                break;
            case 2:
                setRingtoneSound(trackIndex, 2);
                break;
            case 3:
                setRingtoneSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    /**
     * Asks the manager service to load this screen's playlist file, passing the age limit in
     * milliseconds. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.evriren.bestapp.Audio51984.PlaylistManager.action.LOAD", null, this,
                Audio51984_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51984_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields from the item and an optional stream result. Artist, album and
     * year are cleared on every path, so onPrepareDialog hides those sections for any info set
     * through this method.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastInfo;
        // The result is compared with != against LoadResult.empty(), so only that same instance
        // counts as empty. A null or empty result gives the item's title alone and no stream
        // section.
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line. For example, item title Radio
            // and song title Tune give Radio, two line separators, then Tune.
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // Five lines joined by the line separator: online or offline status (status 0 means
            // offline), current and unique listeners, peak listeners, max listeners and bitrate,
            // each formatted from a string resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Final step of a track-info fetch. It clears the task and the pending track at once, then on
     * the handler replaces the progress dialog with the info dialog, so the dialog calls run on
     * the thread the handler belongs to. onPrepareDialog also calls it directly for a live stream
     * whose url equals lastUrl.
     */
    void showDialogForTrack(final AudioItem track, final LoadResult result) {
        this.currentTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the managed progress dialog and forgets it, so a
                    // later showDialog(3) builds a new one. trackInfoScrollY is reset so that the
                    // new text opens at the top.
                    Audio51984.this.removeDialog(3);
                    Audio51984.this.setTrackInfo(track, result);
                    Audio51984.this.trackInfoScrollY = 0;
                    Audio51984.this.showingTrackInfo = true;
                    Audio51984.this.showDialog(2);
                    Audio51984.this.isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other value reset the drawable and use iconColor, so the accent tint alone marks shuffle as
     * on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and separately to the service's playlist, persists it under
     * PLAYLIST_MODE (which getShuffleMode reads first), and shows a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports an order different
            // from ours, or when we have no playlist. If both hold the same instance, the shuffle
            // above has already reordered it.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit blocks until the value is written, so a following getShuffleMode sees the
                // new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in iconColor, ONE_TRACK the repeat-one icon in the accent, and
     * ALL_TRACKS the plain icon in the accent. The colorPrimary filter set for ALL_TRACKS is
     * replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on our playlist, which may be different instances, then
     * persists it under REPEAT_MODE for getRepeatMode and the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves both OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers dismissal without a button, such as the back key, which calls neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds our playlist, so a service playing another playlist still shows play
     * here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null url that differs from lastUrl. A null url is never new, and while
     * lastUrl is null any non-null url is new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /**
     * First step of the sound flow when the app may not yet write system settings. It stores the
     * pending request, asks for confirmation, and on OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles by moving on to
     * requestStoragePermission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio51984.this.pendingRequestCode = -1;
                        Audio51984.this.pendingTrackType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evriren.bestapp"));
                        Audio51984.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio51984.this.pendingRequestCode = -1;
                        Audio51984.this.pendingTrackType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio51984.this.pendingRequestCode = -1;
                Audio51984.this.pendingTrackType = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service
     * plays a playlist other than ours, we continue only if it isSamePlaylist the loaded one; otherwise
     * the call returns and the service keeps its playlist.
     */
    private void applyPlaylistToService(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            // When the service has no playlist, the loaded one is handed over unchanged, without
            // copying an index or a playback state.
            if (current != null) {
                Playlist.prepare();
                // matches is checked against this.playlist, which PlaylistManagerReceiver has
                // already replaced with loaded before calling here. When it matches, only the
                // playback state is copied.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the same as the
                    // service's current item. Otherwise the current item is looked up in loaded,
                    // first with indexOf and then by uri. For example, the index is 3 but that
                    // slot no longer holds the playing item, which sits at 5 in loaded, so
                    // loaded's index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves loaded's own current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the player's current playback state before it replaces
                // the service's playlist.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages. The Toast is created once with LENGTH_SHORT, and each call
     * replaces its text and shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means the accent comes from the toolbar theme's foreground; if no toolbar
     * theme resolves, the accent keeps its previous value. iconColor starts equal to the accent
     * and becomes the theme's secondary color when a theme exists. Shuffle and repeat get
     * iconColor whatever their mode, so updateShuffleIcon and updateRepeatIcon have to run
     * afterwards to show an active mode in the accent.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.iconColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, the index is valid
     * with an item, the item is not live, and for ringtones the device has a phone. Each failure
     * shows its own long toast. On success the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtoneSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live items are refused with a message that names the sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone. hasTelephony is false only when a TelephonyManager
                    // exists and reports no phone type.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets our playlist's current index first. Then, if the adapter has an item at that position
     * and the service exists, it hands the playlist to the service and starts it with the play
     * action and TRACK_INDEX. Without a service nothing starts, but the index change stays.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // copy the service's now-playing text.
            this.trackTitleView = null;
            // When not bound, the UI refresh waits for
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding uses the play intent itself; serviceBinding keeps onStart from binding a
                // second time.
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification sound and alarm sound names. Any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view is missing. This keeps the title across recreation
     * through the saved state and lets refreshPlayerUi and the receivers compare it with no_track.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which saves it
     * to the playlist file afterwards. The new Playlist shell, with its key, source, modes and
     * this class name as id, goes through the manager's static setCurrentPlaylist; the intent
     * carries only resource ids, the file name and the save flag. The progress started here is
     * hidden by the EXPANDED or ERROR_EXPANDING broadcasts in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51984.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio51984_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51984/playlist_413469_341420_51984";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio51984_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51984_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51984_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51984_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51984_track_types);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51984_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
     * scrolls to the row saved by the no-argument onSaveInstanceState, or to 0 if none was saved.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio51984));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only if the service is stopped, or is paused on a different playlist.
        // Without a playlist or a service, the pending auto-play is kept for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: the service is playing another playlist, so it is neither stopped nor
                // paused, and autoPlayTrack is dropped without playing. Had the service been
                // paused on another playlist, the track would play. autoPlayTrack is reset either
                // way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here, leaving autoPlayPending as
                // it is.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity's own getPreferences(0) file, which stores the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity", 0);
    }

    /**
     * The preference wins, and it defaults to OFF, so the playlist and service fallbacks apply
     * only when no preferences object is returned. A stored string that is not a RepeatMode name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as its default,
     * then our playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the first fully visible list row, the playlist's playback state and its current index
     * to the activity preferences; refreshList reads listIndex back. It runs from onPause and
     * before a refresh, and writes nothing without a layout manager.
     */
    private void onSaveInstanceState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible; it is stored
            // as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the service holds a playlist that isSamePlaylist ours. Most player UI updates are
     * gated on this.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the check passes. From API
     * 23, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getSystemService("phone") returns the TelephonyManager, and phone type 0 is PHONE_TYPE_NONE.
     * A missing manager counts as having a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * progressPending, so onCreateOptionsMenu expands the item once it is found.
     */
    private void updateRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Used for the Stopped state: the seek bar goes to 0 and the time label to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view and clears progressPending, so a later menu creation does not
     * expand it again.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Rebuilds the control bar from the service. With our playlist in the service, the seek bar is
     * enabled, sized to the duration and positioned, the seek listener is installed, and polling
     * starts while playing. Otherwise everything resets to the no_track state and the list is
     * redrawn. The seek bar is looked up on every call because onStop clears it.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no text was set,
                    // or the text is no_track, so a newer now-playing or error text set by the
                    // receiver is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    // A duration of -1 shows 0:00, as a position of -1 does above.
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Posting here starts the one-second polling loop in progressRunnable.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act. While another playlist plays, a drag changes
                        // the label but does not seek.
                        if (fromUser && Audio51984.this.audioService != null) {
                            if (Audio51984.this.isPlayingPlaylist()) {
                                Audio51984.this.audioService.seekTo(progress);
                            }
                            Audio51984.this.setCurrentTime(Audio51984.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            // No service, or another playlist in it: the bar is disabled and the title set to
            // no_track.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // startTitleBlink stops the blinking, so the reset time stays visible.
            startTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this.playlist to the manager through its static setter before asking it to save to the
     * playlist file. It is called from onStop and after each PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51984.PlaylistManager.action.SAVE", null, this,
                Audio51984_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51984_playlist.json");
        Audio51984_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts the blinker that drives the titleBlinker runnable; startTitleBlink is its counterpart
     * and stops it.
     */
    private void blinkCurrentTime() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    // Stops blinking and leaves the current time label visible
    void startTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes through the getters, which consult the preferences first, so the icons show
     * the persisted modes even when the playlist or the service hold others.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions from the adapter are ignored. Any other position goes to playTrack,
        // which starts nothing if the adapter has no item there.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as item id and a group to tell the actions apart: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both
        // back. An invalid position gives an empty menu, and a null item gives a generic header
        // and no info entry.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtoneSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If settings may now be written and a
        // request is pending, the flow continues to the storage permission with the stored code
        // and track. If not, the pending request is dropped. resultCode is not consulted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackType != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts it at our current index (0 without
            // a playlist) with player type 0. Pause and stop only send the service action, and do
            // nothing without a service.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service while it plays our playlist. Otherwise they
                // only move our playlist's index and redraw the list, without starting playback.
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
                    // mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, and the group selects the action. Groups 1 to 3 start
        // the sound flow, either at the storage permission when settings may be written or at the
        // write-settings request. 4 shares, 6 opens the track-info progress dialog, 11 to 19 drive
        // download, playback and cache actions, and other groups go to the superclass. An id of -1
        // goes to the superclass at once.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int updated = 0;
                // Inside the inner switch, a plain break reaches the analytics calls and returns
                // true, while break groups skips them and falls to the final return true. A
                // disabled feature also ends there, so the event is consumed either way.
                groups: switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareContextEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String description = describeTrack(track);
                                    // A track that describeTrack turns into empty text, one with
                                    // neither title nor uri, is shared as listening_to with the
                                    // app name.
                                    String text = description.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        // Download-then-play is offered only for downloadable,
                                        // non-live tracks; other tracks leave through break groups
                                        // with nothing done.
                                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                            // Fresh request codes from IdGenerator keep each
                                            // PendingIntent distinct. With flags 0, getService
                                            // returns any existing PendingIntent whose action,
                                            // component and request code match, and that one
                                            // carries its old extras.
                                            int requestCode = IdGenerator.next();
                                            Playlist current = this.playlist;
                                            String title = track.title;
                                            Intent playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                                            if (current != null) {
                                                playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", current.id);
                                            }
                                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio51984_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio51984_PlaylistManager.createLoadIntent(this,
                                                    "Audio51984_playlist.json");
                                            // The playlist load intent travels inside the play
                                            // intent as a PendingIntent with its own fresh request
                                            // code.
                                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // With the cache service bound, the download starts
                                                // directly with the play PendingIntent. Otherwise a
                                                // DOWNLOAD intent with AUTOPLAY true and the same
                                                // PendingIntent starts the cache service.
                                                if (this.audioCacheService != null) {
                                                    this.audioCacheService.download(track.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", track.uri);
                                                downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                            // Same download path as group 11, without autoplay:
                                            // direct when the cache is bound, otherwise through a
                                            // DOWNLOAD intent with AUTOPLAY false.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.downloadItem(track.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    // Cancelling needs a bound cache service; without one nothing
                                    // happens.
                                    if (this.playlist != null && this.audioCacheService != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            this.audioCacheService.cancelDownload(track.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when the service plays our playlist
                                    // and the item is its current track, so the entry on another
                                    // track's menu does nothing.
                                    if (this.audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoStart(false);
                                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                                this.audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (this.audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoStart(false);
                                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                                this.audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    // Group 18 restarts progress. For the current track it seeks
                                    // the player to 0 and, when the cache is bound, resets the
                                    // stored position. For any other track only the stored
                                    // position is reset, which needs the cache. The list is
                                    // redrawn only when something changed.
                                    if (this.audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            this.audioService.startIndex = 0;
                                            this.audioService.setAutoStart(false);
                                            this.audioService.seekTo(0);
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            updated = 1;
                                        } else if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                            updated = 1;
                                        }
                                        if (updated != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            // Deletion goes straight to the bound cache service,
                                            // or through a DELETE intent that starts it.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.deleteItem(track.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", track.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6: the track is stored as pendingTrack and the progress dialog opened;
                // onPrepareDialog starts the fetch for it.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLive();
                    this.pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51984_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // Later methods call recyclerView.getAdapter() without a null check, so they rely on this
        // lookup finding the view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState(Bundle) wrote. A pending track counts as restoring
        // track info, because the managed progress dialog is shown again and restarts the fetch.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through the manager
        // service, and otherwise it is built here from the resource arrays. The key must match the
        // one in expandPlaylist.
        if (!Audio51984_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51984_track_types,
                    R.array.Audio51984_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // A max age of 0 is passed when the info dialog was showing or is being restored,
                // and the longer limit 86400000 otherwise.
                loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable list: it is built here from the four resource arrays with the
                // persisted modes and this class name as id, then shown at once, without going
                // through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio51984/playlist_413469_341420_51984";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio51984_track_files,
                        R.array.Audio51984_track_titles,
                        R.array.Audio51984_track_descriptions,
                        R.array.Audio51984_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With the manager busy, the refresh flags are computed only on a fresh start.
            // After recreation they come from the saved state.
            if (savedInstanceState == null) {
                this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51984_track_types,
                        R.array.Audio51984_track_files);
            }
            // A running expansion shows the refresh progress now, or once the menu is created.
            if (Audio51984_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the accent from the toolbar theme;
        // onToolbarSwatchReady may later replace it.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once and kept until removeDialog. onPrepareDialog
        // runs before every showing, and again when the activity restores the dialogs after
        // recreation. Id 2 is the info dialog built on trackInfoView, id 3 the progress dialog of
        // a fetch.
        switch (id) {
            case 2:
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio51984.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio51984.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog cancels the task with interruption
                            // and drops the pending track, so the fetch is not restarted after
                            // recreation. If no task is running, pendingTrack and the managed
                            // dialog are left as they are.
                            if (Audio51984.this.currentTask != null) {
                                Audio51984.this.currentTask.cancel(true);
                                Audio51984.this.currentTask = null;
                                Audio51984.this.pendingTrack = null;
                                Audio51984.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar with
                // its icon.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshPending is set. A progress request made before
        // the menu existed is applied now through updateRefreshProgress.
        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                updateRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and the service reference dropped here, at the end of the
        // activity's life; the blinker is stopped so its runnable no longer updates the time view.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        // handled 0 passes the item to the superclass. The shuffle entries set the mode and are
        // still passed on; repeat entries without a playlist are passed on unchanged.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    onSaveInstanceState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String text = "";
                    // While the service has a track, the text is its now-playing text (skipped
                    // when empty or no_track), plus the uri for a remote item. Otherwise it comes
                    // from our current item through describeTrack. For example, now-playing Song
                    // with a remote item gives listening_to of Song, then a space and the uri.
                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String title = this.audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = describeTrack(this.playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track every time the screen leaves the foreground.
        onSaveInstanceState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section after the title is shown with its heading, line and text only when its
            // text is non-empty, and set to GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // description text is in place; only the description path restores
                        // scrolling.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio51984.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live stream: a url equal to lastUrl skips the fetch and shows the dialog with
                // LoadResult.empty(), which setTrackInfo treats as having no stream data.
                if (track.type.isLive()) {
                    if (isNewUrl(track.uri)) {
                        this.pendingTrack = track;
                        Audio51984StreamInfoCallback listener = new Audio51984StreamInfoCallback(this, track);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.currentTask = task;
                        // StreamInfoTask gets the track's uri; Audio51984StreamInfoCallback is
                        // given the activity and the track.
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showDialogForTrack(track, LoadResult.empty());
                    return;
                }
                this.pendingTrack = track;
                Audio51984TrackInfoReceiver listener = new Audio51984TrackInfoReceiver(this, track);
                // Assets are read through an AssetFileDescriptor. Other non-live tracks go to
                // StreamMetadataTask with their uri.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.currentTask = task;
                    try {
                        String url = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder music and uri a.mp3 give music/a.mp3. An empty or
                        // missing folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog is still shown with the item
                        // alone, so the progress dialog does not stay up. The fallback is posted to
                        // the handler, matching the asynchronous path.
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio51984TrackInfoFallback(this, track));
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(listener);
                this.currentTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, the error runnable is posted instead of a fetch.
            if (this.handler != null) {
                this.handler.post(new Audio51984TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes; a repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        // Grant result 0 is PERMISSION_GRANTED, and only the first result is checked because one
        // permission is requested. Codes 1, 2 and 3 map to sound types 1, 2 and 4 with the stored
        // track index. The pending fields are cleared for every code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackType;
                    ringtoneType = 1;
                    setRingtoneSound(trackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackType;
                    ringtoneType = 2;
                    setRingtoneSound(trackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackType;
                    ringtoneType = 4;
                    setRingtoneSound(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists take part. An EXPANDED manager status starts a new expansion,
        // and a SAVED status reloads the file within the age limit.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio51984_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is destroyed for a configuration change; onPause clears the
        // flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate. The scroll offset is read from
        // the live dialog view only while the dialog is showing; otherwise no offset is written.
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds AudioService unless a bind is already live or pending, registers each of the three
        // local receivers once, and redraws the controls from the state known now; onStop undoes
        // each step.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isSavingOrExpanding prevents starting a second save of the same file.
        if (this.playlistExpandable && !Audio51984_PlaylistManager.isSavingOrExpanding(this)) {
            // The expandable playlist is saved before the service is unbound and the receivers are
            // removed.
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // unbindService is called only after a bind was requested; unbinding a connection that was
        // never bound throws IllegalArgumentException.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are cleared so that the lazy setters and refreshPlayerUi look them up again
        // after onStart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background other than -1 recolors the control bar. The foreground always goes to
        // applyToolbarTheme, where -1 means the theme decides.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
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
     * Receives the manager's local broadcasts while the activity is started. LOADED and EXPANDED
     * replace this.playlist with the manager's current playlist, reapply the persisted modes, pass
     * it to the service and redraw; LOADED also saves it, and EXPANDED also hides the refresh
     * progress. NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING status hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 1;
            // The service-update decision is taken before this.playlist is replaced below, because
            // it compares against the old playlist. The service gets the loaded playlist only if
            // it is bound and holds no playlist, or holds one that isSamePlaylist ours. When
            // audioService is null, updateService is 0, which also keeps the setPlaylist call
            // further down from dereferencing a null service.
            if (loaded) {
                if (Audio51984.this.audioService == null
                        || Audio51984.this.audioService.getPlaylist() != null
                        && !Audio51984.this.audioService.getPlaylist().isSamePlaylist(Audio51984.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio51984.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51984.this.getShuffleMode();
                Playlist loadedPlaylist = Audio51984_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything unchanged.
                if (loadedPlaylist != null) {
                    Audio51984.this.playlist = loadedPlaylist;
                    // The modes come from the getters, read before the swap, so a loaded file's
                    // own modes do not override the persisted ones.
                    Audio51984.this.playlist.repeatMode = repeatMode;
                    Audio51984.this.playlist.shuffleMode = shuffleMode;
                    Audio51984.this.applyPlaylistToService(Audio51984.this.playlist);
                    Audio51984.this.refreshList();
                    Audio51984.this.updateModeIcons();
                    // Writes this playlist, with the reapplied modes, back to the same file.
                    Audio51984.this.savePlaylist();
                    if (updateService != 0) {
                        Audio51984.this.audioService.setPlaylist(Audio51984.this.playlist);
                        Audio51984.this.audioService.startIndex = 0;
                    }
                    Audio51984.isProgressUpdateEnabled();
                    Audio51984.this.refreshPlayerUi();
                    Audio51984.isDebugEnabled();
                    // Same paused-state blink as in onServiceConnected, since the new playlist may
                    // now match the one the service is paused on.
                    if (Audio51984.this.audioService != null && Audio51984.this.isPlayingPlaylist()
                            && Audio51984.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio51984.this.blinkCurrentTime();
                    }
                    Audio51984.isAutoStartEnabled();
                }
                return;
            }
            if ("com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio51984.this.expandPlaylist();
                return;
            }
            if ("com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio51984.this.audioService == null
                        || Audio51984.this.audioService.getPlaylist() != null
                        && !Audio51984.this.audioService.getPlaylist().isSamePlaylist(Audio51984.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio51984.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51984.this.getShuffleMode();
                Playlist loadedPlaylist = Audio51984_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio51984.this.playlist = loadedPlaylist;
                    Audio51984.this.playlist.repeatMode = repeatMode;
                    Audio51984.this.playlist.shuffleMode = shuffleMode;
                    Audio51984.this.applyPlaylistToService(Audio51984.this.playlist);
                    Audio51984.this.refreshList();
                    Audio51984.this.updateModeIcons();
                    if (updateService != 0) {
                        Audio51984.this.audioService.setPlaylist(Audio51984.this.playlist);
                        Audio51984.this.audioService.startIndex = 0;
                    }
                    Audio51984.isAutoStartEnabled();
                }
                // The progress is hidden even when the manager had no playlist to give.
                Audio51984.this.hideRefreshProgress();
                return;
            }
            if (!"com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evriren.bestapp.Audio51984.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio51984.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio51984.isAutoStartEnabled();
        }
    }

    /**
     * Local broadcasts from the player, registered in onStart. Everything is ignored unless the
     * service holds our playlist, so playback started from another screen does not change this
     * control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio51984.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets the time. Stopped shows play and clears the
                // title unless it already reads no_track. Playing refreshes the whole bar, which
                // also restarts polling. Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio51984.this.audioService != null) {
                            Audio51984.this.setTrackTitle(Audio51984.this.audioService.getNowPlayingText());
                        }
                        Audio51984.this.updatePlayButtons(true);
                        Audio51984.this.startTitleBlink();
                        if (Audio51984.this.seekBar != null) {
                            Audio51984.this.seekBar.setProgress(0);
                        }
                        Audio51984.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio51984.this.resetProgress();
                        Audio51984.this.updatePlayButtons(false);
                        Audio51984.this.startTitleBlink();
                        if (Audio51984.this.statusText != null
                                && !Audio51984.this.statusText.equals(Audio51984.this.getString(R.string.no_track))) {
                            Audio51984.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio51984.isProgressUpdateEnabled();
                        Audio51984.this.refreshPlayerUi();
                        Audio51984.this.updatePlayButtons(true);
                        Audio51984.this.startTitleBlink();
                        break;
                    case Paused:
                        Audio51984.this.updatePlayButtons(false);
                        Audio51984.this.blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the rows are rebound with the
                // new state.
                RecyclerView.Adapter adapter = Audio51984.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio51984.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    Audio51984.this.seekBar.setProgress(position);
                    Audio51984.this.setCurrentTime(Audio51984.formatTime(position));
                    return;
                }
                Audio51984.isDebugEnabled();
                return;
            }
            if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio51984.isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Non-empty text that arrives while the player is stopped becomes empty,
                    // except when the title is null or reads no_track, where the new text is
                    // shown. An empty or missing text shows no_track.
                    if (Audio51984.this.audioService != null
                            && Audio51984.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio51984.this.statusText != null
                            && !Audio51984.this.statusText.equals(Audio51984.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio51984.this.getString(R.string.no_track);
                }
                Audio51984.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR changes the title here, to the error message when the broadcast carries
            // one.
            if (!"com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio51984.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads; it has to be set before
         * execute.
         */
        Audio51984 activity;

        /**
         * Runs off the main thread and returns whether any cache state changed, which decides
         * whether onPostExecute redraws the list. Each loop stops early when the task is
         * cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a connected cache service nothing is changed, and false is returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheAvailable();
                boolean syncQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For a playlist the service does not play, AudioItem.empty() is used as the
                    // current item, and isCurrentTrack is compared against it.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A pinned entry loses its downloaded mark when caching is
                                // unavailable or its file is gone. An unpinned DOWNLOADED entry is
                                // marked downloaded again if its file exists, and set to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on and the
                                // track is downloadable and not live. A PLAYING or STREAMING entry
                                // that is not the player's current track is set to STOPPED.
                                if (syncQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        this.activity.audioCacheService.downloadItem(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused; in any other state it is left
                            // alone.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the pinned and downloaded states are reconciled.
                    // For example, a pinned entry whose file is missing is marked not downloaded,
                    // and changed becomes true.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread; a cancelled task or an unchanged result leaves the list
            // alone.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
