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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evriren.bestapp.AudioService.PlaybackState;
import com.evriren.bestapp.CacheItem.CacheState;
import com.evriren.bestapp.Playlist.AdvanceReason;
import com.evriren.bestapp.Playlist.PlaylistSource;
import com.evriren.bestapp.Playlist.RepeatMode;
import com.evriren.bestapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio51834 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * File name sent as the FILENAME extra with every LOAD, EXPAND and SAVE request and with
     * createLoadIntent, so all of them act on the same stored playlist.
     */
    private static final String PLAYLIST_NAME = "Audio51834_playlist.json";
    /**
     * Handed to cacheService.loadAndMerge as soon as the cache service connects.
     */
    private static final String CACHE_NAME = "Audio51834_cache.dat";
    /**
     * These five actions make up the PlaylistManagerReceiver filter built in onStart, and each one
     * selects a branch in that receiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.evriren.bestapp.Audio51834.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evriren.bestapp.Audio51834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.evriren.bestapp.Audio51834.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.evriren.bestapp.Audio51834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.evriren.bestapp.Audio51834.PlaylistManager.broadcast.ERROR";
    /**
     * Ringtone kinds sent to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
     * getTypeLabel. Any value other than 1, 2 or 4 makes getTypeLabel throw.
     */
    private static final int FILE_RINGTONE = 1;
    private static final int FILE_NOTIFICATION = 2;
    private static final int FILE_ALARM = 4;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it before
     * replaying the pending ringtone request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Storage permission request codes. handleSetAudioRequest and onRequestPermissionsResult map
     * them to FILE_ types, where 3 maps to FILE_ALARM (4), so codes and types can't be swapped for
     * each other.
     */
    private static final int REQ_PERMISSION_RINGTONE = 1;
    private static final int REQ_PERMISSION_NOTIFICATION = 2;
    private static final int REQ_PERMISSION_ALARM = 3;
    /**
     * Ids for showDialog and removeDialog. TrackInfoCallback uses the literals 2 and 3 for these
     * same dialogs, so changing a value here means changing it there too.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;
    /**
     * Group ids for track context menu items, while the item id carries the track position.
     * onCreateTrackContextMenu adds groups 1 to 4 and 6, and onContextItemSelected dispatches on
     * every group listed here.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    private static boolean sEnabled = true;
    /**
     * Used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();
    /**
     * Unlit swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several paths compare it with the no_track string before overwriting
     * the title.
     */
    private String statusText;
    /**
     * Taken from the player binder in playerConnection and cleared only in onDestroy, so it can be
     * null before the first connection. Nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so no sync keeps running against a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset and text fields that onPrepareDialog renders into the track info dialog.
     * showTrackInfo or TrackInfoCallback fill them, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose metadata the progress dialog is fetching. onContextItemSelected sets it,
     * onPrepareDialog reads it to pick a lookup task, and it is saved as "GettingTrackInfo" so a
     * recreated screen knows a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Value stored by TrackLoadCallback.onError for error codes -3 and -1. isNewTrackInfo treats a
     * uri equal to it as not new, so the next request for that live stream shows empty info and
     * starts no lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold entries that need expanding. That decides whether
     * onCreate goes through the manager, whether onStop saves, and whether onRestart reloads. It
     * is saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist. refreshAdapter or
     * onServiceConnected consumes and clears it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshAnimating remembers a request to show refresh progress made while refreshItem was
     * still null. onCreateOptionsMenu replays that request once the item exists.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable and saved
     * in instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel clear it, and
     * onCreate restores it to pick the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Working playlist shown by the adapter. PlaylistManagerReceiver and onServiceConnected may
     * replace it with another instance, so don't hold a reference to it across those calls.
     */
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name id through AppInfo.
     */
    int appNameId = -1;
    /**
     * Pending ringtone request code and the track position it applies to, with -1 meaning none.
     * pendingType holds a position, not a FILE_ type. Every dialog outcome and permission result
     * resets both.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding marks a bind that was requested, and serviceBound marks one that connected.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context menu items are added and whether their handlers
     * act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on first creation only.
     * A value of -1 means none. refreshAdapter or onServiceConnected plays it and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it reconciles the two playlists and runs any
     * pending autoplay. On disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference may already be empty,
            // which is why later steps test audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlink();
            }
            // Three cases follow. The service holds a non-empty list that isSamePlaylist matches,
            // and the activity adopts the service's instance. The service holds nothing, and it
            // receives the local list. The service holds a different list, and neither side
            // changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and service share one Playlist object, so the
                        // adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Autoplay runs only after the playlist hand-over above, because playTrack sends
                // the activity's playlist to the service. An explicit track takes priority over
                // the track-0 request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored preferences, not the playlist just adopted from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here. Only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. cacheService stays set after a disconnect, and only
     * cacheServiceBound and cacheObserver are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The current item is set before loadAndMerge reads CACHE_NAME, and that order is kept
            // as written.
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time label once per run and schedules itself again after
     * 1000 ms only while the service reports playing. The loop ends on its own at pause or stop,
     * or when seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00". A real position such as 75000 is formatted by
                    // TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Evaluates to "audio_event". The click handlers call it next to getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "Title (Album, Artist, Year) URL", skipping empty parts. For example, title "Song",
     * artist "A", year "1999" and no album give "Song (A, 1999)". Without a title only the URL is
     * used, and a non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Only remote tracks get their uri appended, after one space, so a remote "Song
                // (A, 1999)" becomes that text followed by the uri.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // An empty description returns "" instead of a wrapped string, which lets the share paths
        // detect it and fall back to the app name.
        String text = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return text;
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once write-settings
     * access exists. The request is stored first so the rationale dialog and
     * onRequestPermissionsResult can finish it later.
     */
    private void handleSetAudioRequest(int requestCode, final int pos) {
        pendingRequest = requestCode;
        pendingType = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a confirm dialog comes first. OK requests the permission
            // with pendingRequest as the code, and Cancel, back or outside touch clear the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio51834.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingType = -1;
                            }
                        };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The outcome arrives in onRequestPermissionsResult, which takes the position from
                // pendingType.
                ActivityCompat.requestPermissions(
                        Audio51834.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage access already granted the file is saved at once. An unknown request
            // code saves nothing, yet the pending pair is still cleared.
            switch (requestCode) {
                case REQ_PERMISSION_RINGTONE: {
                    saveAudioAsType(pos, FILE_RINGTONE);
                    break;
                }
                case REQ_PERMISSION_NOTIFICATION: {
                    saveAudioAsType(pos, FILE_NOTIFICATION);
                    break;
                }
                case REQ_PERMISSION_ALARM: {
                    saveAudioAsType(pos, FILE_ALARM);
                    break;
                }
            }
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_NAME no older than maxAge milliseconds.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers. Callers pass 86400000 (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.evriren.bestapp.Audio51834.PlaylistManager.action.LOAD",
                null, this, Audio51834_PlaylistManager.class);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Final step of a live-stream lookup. It fills the info fields from the stream result and
     * swaps the progress dialog for the track info dialog.
     */
    void showTrackInfo(final AudioItem track, final LoadResult result) {
        // Cleared first so a later cancel of the progress dialog, which tests pendingTask, no
        // longer cancels anything.
        pendingTask = null;
        pendingItem = null;

        // Dialog work is posted through the handler because this can be called from a task
        // callback instead of from the activity's own thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA);

                    // null or the value returned by LoadResult.empty(), compared by reference,
                    // leaves only the track title and no stream section.
                    if (result == null || result == LoadResult.empty()) {
                        infoTitle = track.title;
                        infoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A non-empty stream song title goes under the track title after two line
                        // separators, for example "Station", a blank line, then "Song". Otherwise
                        // the track title stands alone.
                        infoTitle = result.getSongTitle().length() > 0
                                ? track.title + sep + sep + result.getSongTitle()
                                : track.title;
                        // Five lines: online or offline status (status 0 picks offline), current
                        // and unique listeners, peak, maximum and bitrate.
                        infoShoutcast =
                                getString(result.status == 0 ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online) + sep +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // This path has no tag data, so artist, album and year are blanked, which
                    // keeps values from an earlier track out of the dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = track.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The returned value is not used here.
                    isNewTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. Every other mode
     * resets the shuffle drawable and tints it with the secondary colour. Both paths end with the
     * same SRC_IN filter.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    color = secondaryColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's one, stores it under
     * PLAYLIST_MODE with a synchronous commit, and shows the message only when it is non-empty.
     * The options menu passes null, so it shows no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be the same object as the local one after onServiceConnected,
        // which is why the reshuffle below is guarded.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            // The service list is not reshuffled when hasSameOrder reports it holds the local
            // playlist's tracks, which were just shuffled above. This is the case when both refer
            // to the same instance.
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored in getPrefs, the shared file that getShuffleMode reads, so the choice survives
        // restarts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK selects the repeat-one drawable, and the other modes select the plain repeat
     * drawable. ALL_TRACKS and ONE_TRACK are tinted with the accent colour, and OFF and unknown
     * values with the secondary colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, the local playlist and the REPEAT_MODE preference, in that
     * order, then shows the message when one is given.
     */
    private void setRepeatMode(RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back and outside touches, so every caller must reset its pending state in
     * both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this very playlist. If another playlist is
        // playing, the play button stays visible.
        isPlaying = isPlaying && isServicePlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * False when the cache service isn't bound or the name is empty. Otherwise the file's
     * existence is checked at the path cacheService.getItemPath gives.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null uri never counts as new, and neither does one equal to lastBadHtml.
     */
    private boolean isNewTrackInfo(String urlToGet) {
        return urlToGet != null && !urlToGet.equals(lastBadHtml);
    }

    /**
     * Explains the need for system settings access. OK opens the system write-settings screen for
     * this package, and onActivityResult replays the pending request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, final int pos) {
        pendingRequest = requestCode;
        pendingType = pos;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evriren.bestapp"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a list that
        // matches the local one, only the playback state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // The service still holds a list that differs from the local one. If it is not
                // even the same playlist as the new one, the service keeps its list untouched.
                if (!existingPlaylist.matches(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when the item there is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list by item, then by uri. For example, a current item found only by uri at
                    // 5 makes 5 the new index.
                    int pos = existingPlaylist.getCurrentIndex();
                    if (pos == -1 ||
                            !AudioItem.areSame(
                                    existingPlaylist.getItem(pos),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Carries the live playback state over so rows drawn from the new playlist show
                // the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the new one replaces it. Every hand-over
            // in this class resets startIndex to 0 right after setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, and each call only replaces its text. Null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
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
     * An accent of -1 means it is resolved from the toolbar theme's foreground colour. If the
     * theme attribute resolves to 0, the previous accentColor is kept.
     */
    private void applyThemeColors(int accent) {
        int attr;
        if (accent == -1) {
            attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = accent = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, attr));
            }
        } else {
            accentColor = accent;
        }
        // The secondary colour defaults to the accent and is derived from the toolbar theme when
        // one exists. Transport buttons, title and times take the accent colour, and the shuffle
        // and repeat indicators take the secondary one.
        secondaryColor = accentColor;
        attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, attr), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
     * and for ringtones a phone-capable device. Each failure shows its own long toast. Only when
     * all pass is the job handed to SetRingtoneService.
     */
    private void saveAudioAsType(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == FILE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the FILE_ type.
                        // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                        // actions.
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached. onStop doesn't clear this one, unlike the title
     * view and seek bar.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to pos, then asks the service to play that index. The item comes from
     * the adapter, so recycler must already have an adapter for anything to play.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) (((PlaylistAdapter) adapter).getItem(pos))
                : null;
        // With no item or no service, only the local current index changes, and no intent is sent.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", pos);
            startService(i);
            // Dropping the cached title view forces setTrackTitle to look it up again.
            titleView = null;
            // If no bind exists yet, binding is requested with the play intent, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a FILE_ type to its display label. Any other value throws IllegalArgumentException, so
     * callers must pass one of the three constants.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case FILE_RINGTONE:
                return getString(R.string.ringtone);
            case FILE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case FILE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist with the fixed key, modes from preferences and this class name as
     * id, publishes it as the manager's current playlist, then asks the manager to fill it from
     * the four resource arrays.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.evriren.bestapp.Audio51834.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio51834_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51834/playlist_413469_341420_51834";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist p = builder.build();
        Audio51834_PlaylistManager.setCurrentPlaylist(p);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51834_track_files);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51834_track_titles);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51834_track_descriptions);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51834_track_types);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // The manager is told to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver doesn't call savePlaylist.
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Shows refresh progress until the EXPANDED or expanding-ERROR broadcast calls
        // hideRefreshMenu.
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then restores
     * the list scroll and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio51834));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // "listIndex" lives in getPreferences, the activity's own file, which
            // savePlaybackState writes, and not in the shared getPrefs file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scroll = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(scroll);
            }
            // Autoplay runs only when the service is stopped, or is paused on a different
            // playlist. A service that is playing, or paused on this list, is not interrupted.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track request is cleared even when it was not played, so it
                    // never fires later. For example, a service playing another list leaves the
                    // track unplayed and resets it to -1.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared file for shuffle and repeat modes, separate from the per-activity file used for list
     * position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Stored names go through valueOf, so a name that isn't a RepeatMode constant throws. The
        // playlist, service and OFF fallbacks are reached only when prefs is null.
        RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the first fully visible row, and with a playlist also its state name and current
     * index, to the activity's own preferences. It does nothing before onCreate has set
     * layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as 0, which is the row refreshAdapter
            // scrolls back to.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisible = firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whatever its
     * playback state.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no separate grant is needed, so this always reports true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE blocks the ringtone option.
     */
    private boolean isCellularPhone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in refreshAnimating for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service
     * plays this playlist, the bar, times, title and buttons follow the service, and otherwise the
     * controls reset to a disabled no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's now-playing text is shown only when no title view is cached
                    // yet or the title is empty or shows no_track, so a message such as an error
                    // text stays in place.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    max = audioService.getDuration();
                    if (max != -1) {
                        timeStr = TimeFormatter.format(max);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    // Starts the once-per-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. A user drag always updates the time
                // label, but it seeks only when the service's playlist is this one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                // Service missing or on another playlist: everything resets to "0:00" and
                // no_track, blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                restartBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through its static current playlist, which must be set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.evriren.bestapp.Audio51834.PlaylistManager.action.SAVE",
                null, this, Audio51834_PlaylistManager.class);
        i.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio51834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Starts the paused-state blinking of the current time label, handled by blinkHelper.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops blinking and leaves the label visible. It does nothing while currentTimeView hasn't
     * been looked up yet.
     */
    void restartBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors player service broadcasts into the controls. Registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped so they cannot overwrite this screen's
            // controls.
            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name in the STATE extra. Every state ends with a
            // full adapter redraw so the rows show the new state.
            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(strState);

                switch (state) {
                    // Preparing already shows the pause button and the new title, and resets the
                    // position to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        restartBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        restartBlink();
                        break;
                    // Paused keeps the position and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopped resets the position and blanks the title, except when the title
                    // shows no_track, which is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        restartBlink();
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been looked up. A missing
                // extra counts as position 0.
                if (seekBar != null) {
                    int duration = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(duration);
                    setCurrentTime(TimeFormatter.format(duration));
                }
            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped and the title is
                // anything else, the title is blanked instead. For example, text "Song" with state
                // Stopped and title "Song" gives "".
                if (txt == null || txt.length() == 0) {
                    txt = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    txt = "";
                }
                setTrackTitle(txt);
            } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place and is kept by refreshPlayerUi's title
                // check until the title is empty or shows no_track.
                String txt = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (txt != null) {
                    setTrackTitle(txt);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the manager's answers. LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED starts an expansion, and ERROR ends refresh progress after an expanding failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous local playlist.
                boolean shouldSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot instead of from the
                // intent. A null there leaves everything unchanged.
                Playlist playlistToSet = Audio51834_PlaylistManager.getCurrentPlaylist();

                if (playlistToSet != null) {
                    playlist = playlistToSet;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile with the service first, then redraw, so rows and icons reflect any
                    // index carried over.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back at once, so the stored copy carries the modes just applied.
                    savePlaylist();
                    // A service that had no list, or the same one, is pointed at the new instance
                    // even when syncServicePlaylist returned early.
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // With the UI refreshed, a service paused on this playlist resumes the
                    // blinking time label.
                    refreshPlayerUi();
                    if (audioService != null && isServicePlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No stored playlist is available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same installation as LOADED without the save, since the expand request already
                // asks the manager to save. Refresh progress ends whether or not a playlist came
                // back.
                boolean shouldSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistToSet = Audio51834_PlaylistManager.getCurrentPlaylist();

                if (playlistToSet != null) {
                    playlist = playlistToSet;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenu();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // STATUS is parsed with valueOf, and only ERROR_EXPANDING affects the UI here.
                String status = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and with what the service is playing. activity
     * must be set before execute, and its fields are read in doInBackground. Success is reported
     * as a Boolean that onPostExecute uses to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio51834 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            final Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && activity.recycler != null) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service. Otherwise it reports no change.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once for the whole pass.
                boolean cacheOnWifi = CacheSettings.isCacheAvailable();
                boolean streamAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a service, the current track and its play state are also reflected in the
                // cache. Without one, only downloaded and pinned entries are checked against the
                // files.
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist's service, an empty item is compared so that no track
                    // in this list counts as the playing one.
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // Each step checks isCancelled, so onStop's cancel ends the loop between
                    // tracks.
                    for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
                        AudioItem track = activity.playlist.getItem(idx);
                        if (track != null) {
                            String url = track.uri;
                            boolean playingThisTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem itemStatus = activity.cacheService.getItem(url);
                                // A pinned entry whose file is missing, or with isCacheAvailable
                                // false, is marked not downloaded. A pinned entry with a present
                                // file is left as it is.
                                if (itemStatus.pinned) {
                                    if (!(cacheOnWifi && activity.cacheFileExists(itemStatus.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (itemStatus.state == CacheState.DOWNLOADED) {
                                    // A non-pinned DOWNLOADED entry is confirmed when the file
                                    // exists and caching is available, and reset to NONE
                                    // otherwise. Either outcome counts as a change.
                                    if (cacheOnWifi && activity.cacheFileExists(itemStatus.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are started only when auto-download is on and the
                                // track is downloadable and not live. PLAYING or STREAMING marks
                                // on any track other than the service's current one become
                                // STOPPED.
                                CacheState state = itemStatus.state;
                                if (streamAllowed && state == CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.downloadItem(track.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!servicePlaylist || !playingThisTrack)) {
                                    activity.cacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED. When it is neither, the loop moves on.
                            if (servicePlaylist && playingThisTrack) {
                                CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheState.STREAMING;
                                    } else {
                                        playState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Every entry that gets past the
                    // two continue statements is counted as a change.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
                        AudioItem track = activity.playlist.getItem(idx);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem itemStatus = activity.cacheService.getItem(url);
                                if (itemStatus.pinned) {
                                    if (cacheOnWifi && activity.cacheFileExists(itemStatus.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (itemStatus.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOnWifi && activity.cacheFileExists(itemStatus.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            // The Boolean result is what onPostExecute casts and reads.
            return new Boolean(changed);
        }
    }

    /**
     * Row tap. A negative position is ignored. Otherwise the track plays through playTrack, which
     * also moves the local cursor.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of each entry is the track position, which onContextItemSelected reads back.
     * Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem menuItem = playlist.getItem(position);

            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs the feature switch and a phone-capable device, matching the
            // check in saveAudioAsType.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio51834_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If access was granted and a request is
     * pending, it continues through the storage-permission step. Otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1) {
                    handleSetAudioRequest(pendingRequest, pendingType);
                }
            } else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service, and previous and next go
     * to the service only when it holds this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local current index, which may be -1 when none is chosen, or 0
                    // without a playlist.
                    i.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    i.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, only the local cursor moves and the
                // rows are redrawn. With no playlist a toast explains why.
                if (isServicePlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so the button toggles between the
                // two.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id the action. Every handled group returns
     * true, even when its feature switch or checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != AdapterView.INVALID_POSITION) {
            // Track info only records the item and opens the progress dialog. onPrepareDialog then
            // starts the lookup for pendingItem.
            if (item.getGroupId() == CONTEXT_MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(pos);
                    if (menuItem != null) {
                        menuItem.type.isLive();
                        pendingItem = menuItem;
                        showDialog(DIALOG_METADATA);
                    }
                }
                return true;
            }
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE: {
                    // Write-settings access is checked first, then storage permission, and the
                    // request code and position are carried through both steps.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSetAudioRequest(REQ_PERMISSION_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(REQ_PERMISSION_RINGTONE, pos);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSetAudioRequest(REQ_PERMISSION_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsPermission(REQ_PERMISSION_NOTIFICATION, pos);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSetAudioRequest(REQ_PERMISSION_ALARM, pos);
                        } else {
                            requestWriteSettingsPermission(REQ_PERMISSION_ALARM, pos);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem menuItem = playlist.getItem(pos);
                            if (menuItem != null) {
                                String about = describeTrack(menuItem);

                                // Without a usable description the text falls back to "listening
                                // to" plus the app name.
                                if (about.length() == 0) {
                                    String station = AppInfo.getAppName(this, appNameId);
                                    about = getString(R.string.listening_to, station);
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, about);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                            return true;
                        }
                    }
                    break;
                }
                // Queues a download whose finish triggers playback of this track. It is only for
                // downloadable, non-live items.
                case CONTEXT_MENU_CACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(pos);
                        if (menuItem != null && menuItem.isDownloadable() &&
                                !menuItem.type.isLive()) {
                            // Distinct request codes keep each PendingIntent from matching one
                            // made earlier, since PendingIntent matching ignores extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = menuItem.title;
                            // The play intent carries index, playlist id, manager prefix, title
                            // and a PendingIntent to reload the playlist, so the service can play
                            // even after this screen is gone.
                            Intent playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio51834_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio51834_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_NAME);
                            playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent finishIntent = PendingIntent.getService(this, requestId,
                                    playIntent, 0);

                            // With the cache service bound the download is queued directly.
                            // Otherwise the cache service is started with the same uri and the
                            // autoplay intent.
                            if (finishIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(menuItem.uri, false, true, finishIntent);
                                } else {
                                    Intent i = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.evriren.bestapp.extra.FROM_URI", menuItem.uri);
                                    i.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                    i.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", finishIntent);
                                    startService(i);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Download only, with no autoplay. It goes to the bound cache service or to a
                // started one.
                case CONTEXT_MENU_CACHE: {
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(pos);
                        if (menuItem != null && menuItem.isDownloadable() &&
                                !menuItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(menuItem.uri);
                                return true;
                            } else {
                                Intent i = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.evriren.bestapp.extra.FROM_URI", menuItem.uri);
                                i.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                                startService(i);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service. Otherwise the group falls
                // through to the final return.
                case CONTEXT_MENU_CANCEL: {
                    if (playlist != null && cacheService != null) {
                        AudioItem menuItem = playlist.getItem(pos);
                        if (menuItem != null) {
                            cacheService.cancelDownload(menuItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Play and resume both start the track from the activity side.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME: {
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only on the service's current track of this playlist, and any
                // other row is ignored.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                }
                // For the playing track, playback seeks to 0 and the cached progress resets. For
                // another track only the cached progress resets, and that needs the cache service.
                case CONTEXT_MENU_REPLAY: {
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            updateNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service or a started one.
                case CONTEXT_MENU_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(pos);
                        if (menuItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(menuItem.uri);
                                return true;
                            } else {
                                Intent i = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.evriren.bestapp.extra.FROM_URI", menuItem.uri);
                                startService(i);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, restores saved state and obtains the playlist. The player service is bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51834_activity_title);

        // The controls stub must be inflated before the button lookups below, or they find
        // nothing.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(ViewStub.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recycler and layoutManager must exist before refreshAdapter runs in the non-expandable
        // branch.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean needsTrackInfo = false;
        // Restores track info, refresh and title state saved by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needsTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation after rotation doesn't replay a
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load or expansion already under way at the manager is not restarted. Its broadcast
        // will deliver the playlist.
        if (!Audio51834_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51834_track_types,
                    R.array.Audio51834_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normal starts accept a stored playlist up to 86400000 ms (24 hours) old. A max
                // age of 0 is passed when track info was showing or pending.
                loadPlaylist(
                        !showingTrackInfo && needsTrackInfo == false ?
                                86400000L : 0L);
            } else {
                // Without expandable resource entries, the playlist is built here on the main
                // thread and shown at once, without the manager round trip. The key string is the
                // same one expandPlaylist uses.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.key = "Audio51834/playlist_413469_341420_51834";
                Playlist.PlaylistBuilder builder = expander
                        .withResources(this,
                                R.array.Audio51834_track_files,
                                R.array.Audio51834_track_titles,
                                R.array.Audio51834_track_descriptions,
                                R.array.Audio51834_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here. Recreated screens keep the saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio51834_track_types,
                        R.array.Audio51834_track_files);
                needRefresh = playlistExpandable;
            }
            // Progress is shown again for an expansion already running.
            if (Audio51834_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme. onToolbarSwatchReady
        // may replace it later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Their content is set in onPrepareDialog, which runs before
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                Dialog dlg = builder.create();
                return dlg;
            }
            case DIALOG_METADATA: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so a later request
                // starts cleanly. With no task pending it does nothing.
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_METADATA);
                                }
                            }
                        }
                );
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share to the action bar when enabled, and keeps refresh only
     * for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Creating refreshItem here is what lets an earlier showRefreshMenu request take effect.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses a three-argument overload of the superclass method.
        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup, drops the service reference and stops blinking.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Items that leave done false, including both shuffle items, are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                done = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }
            // Prefers the service's now-playing text and, for remote items, its uri, even when the
            // service plays another playlist. Otherwise it describes the local current track, and
            // it falls back to the app name.
            case R.id.share: {
                String about = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        about = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (about.length() > 0) {
                            about += " ";
                        }
                        about += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    about = describeTrack(playlist.getCurrentItem());
                }

                if (about.length() == 0) {
                    String station = AppInfo.getAppName(this, appNameId);
                    about = getString(R.string.listening_to, station);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, about);
                startActivity(i);

                done = true;
                break;
            }
        }
        // Returns the superclass result for unhandled items and true otherwise.
        if (!done) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the track info dialog from the info fields, or starts the metadata lookup for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section below shows heading, divider and text only when its field is non-empty,
            // and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((infoTitle != null && infoTitle.length() > 0) ?
                            infoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description's layout,
                        // restoring infoScrollY, which is 0 for new info or the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            // Three lookups are possible: live streams, asset files and other uris. Each one
            // stores its task in pendingTask so cancel and onDestroy can stop it.
            final AudioItem track = this.pendingItem;
            if (track != null) {
                if (track.type.isLive()) {
                    // A live uri equal to lastBadHtml skips the lookup and shows the dialog with
                    // an empty result.
                    if (isNewTrackInfo(track.uri)) {
                        TrackLoadCallback loadCallback;
                        this.pendingItem = track;
                        loadCallback =
                                new TrackLoadCallback(this, track);
                        StreamInfoTask metadataLookupTask =
                                new StreamInfoTask(loadCallback);
                        pendingTask = metadataLookupTask;
                        metadataLookupTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, LoadResult.empty());
                    return;
                }
                this.pendingItem = track;
                // Non-live tracks report through TrackInfoCallback, which fills artist, album and
                // year.
                TrackInfoCallback targetCallback = new TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask infoLoadTask = new AssetInfoTask(targetCallback);
                    pendingTask = infoLoadTask;
                    try {
                        // Assets are opened under the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                        String audioFileUrl = track.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioFileUrl = audioFolder + "/" + audioFileUrl;
                        }
                        infoLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFileUrl)});
                        return;
                    } catch (IOException e) {
                        // When the asset can't be opened, the lookup is dropped and a fallback
                        // runnable is posted in its place.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, track));
                        }
                        return;
                    }
                }
                // Other uris use StreamMetadataTask with the same callback.
                StreamMetadataTask streamInfoTask = new StreamMetadataTask(
                        targetCallback);
                pendingTask = streamInfoTask;
                streamInfoTask.execute(new String[]{track.uri});
            } else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingType holds the track position saved by handleSetAudioRequest. For example, code 3
     * granted with pendingType 5 saves track 5 as alarm sound. A refusal saves nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAsType(pendingType, FILE_RINGTONE);
                }
                break;
            }
            case REQ_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAsType(pendingType, FILE_NOTIFICATION);
                }
                break;
            }
            case REQ_PERMISSION_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAsType(pendingType, FILE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including ones handed to the superclass.
        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * Only expandable playlists reload on return. An EXPANDED status expands again, and SAVED
     * loads with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio51834_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Flags that the coming stop belongs to a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog shows. Otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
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

    /**
     * Reads the player type, binds the player service, registers the receivers and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is pending or connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.evriren.bestapp.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop nulls them again, so they are never
        // registered twice.
        if (audioReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter(
                    BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves, cancels the cache sync, unbinds, unregisters and drops cached views, undoing the
     * setup done in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving.
        if (playlistExpandable) {
            if (!Audio51834_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens whenever a bind was requested, completed or not. Both flags are reset
        // so onStart binds again.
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
        // These views are looked up again on the next start.
        titleView = null;
        seekBar = null;

        // Ends refresh progress. onCreateOptionsMenu can only bring it back after a new
        // showRefreshMenu request.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int unlit, int lit) {
        // An unlit value of -1 leaves the controls background unchanged. A lit value of -1 makes
        // applyThemeColors fall back to the theme.
        if (unlit != -1) {
            toolbarColor = unlit;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lit);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout that holds the controls stub, the recycler and the ad container.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Callback for live-stream lookups. It holds the activity and track directly, and onResult
     * passes the stream result to showTrackInfo.
     */
    static final class TrackLoadCallback implements StreamInfoTask.Callback {
    	final Audio51834 activity;

    	final AudioItem item;

    	TrackLoadCallback(Audio51834 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(LoadResult result) {
    		this.activity.showTrackInfo(this.item, result);
    	}

    	@Override
    	public final void onError(String html, int errorCode) {
    		// Only responses with error code -3 or -1 are remembered.
    		if (errorCode == -3 || errorCode == -1) {
    			this.activity.lastBadHtml = html;
    		}
    	}
    }

    /**
     * Callback for asset and stream tag lookups. It fills the info fields on the activity itself,
     * unlike showTrackInfo, which posts through the handler.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
    	final Audio51834 activity;

    	final AudioItem item;

    	TrackInfoCallback(Audio51834 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo info) {
    		// The blink is stopped before the new fields are assigned. A null info still opens the
    		// panel, with artist, album and year blanked so no earlier track's values remain.
    		this.activity.removeDialog(3);

    		this.activity.restartBlink();
		
    		// The title always comes from the playlist item, not from the tags.
    		this.activity.infoTitle = this.item.title;
    		if (info != null) {
    			this.activity.infoArtist = info.artist;
    			this.activity.infoAlbum = info.album;
    			this.activity.infoYear = info.year;
    		} else {
    			this.activity.infoArtist = "";
    			this.activity.infoAlbum = "";
    			this.activity.infoYear = "";
    		}
    		this.activity.infoShoutcast = "";
    		this.activity.infoDescription = this.item.description;
    		this.activity.infoScrollY = 0;

    		this.activity.showingTrackInfo = true;

    		// Opens DIALOG_TRACK_INFO, whose onPrepareDialog renders the fields set above.
    		this.activity.showDialog(2);
    	}
    }
}
