/*
 * Drives a music-player screen that lists a playlist in a RecyclerView, shows transport controls,
 * and forwards playback commands to a bound AudioService as startService intents. The playlist is
 * either built directly from resource arrays in onCreate or, when Playlist.isExpandable says so,
 * obtained through Audio51659_PlaylistManager, whose load, expand and save results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers and onStop undoes both, so service-driven UI updates arrive only between those calls.
 * Shuffle and repeat modes live in a named SharedPreferences file and are mirrored into both the
 * local playlist and the service's playlist. The track context menu leads to a two-step track-info
 * dialog, sharing, and setting a track as ringtone, notification or alarm sound through a
 * permission sequence that keeps the pending command in permissionRequestCode and
 * permissionRequestArg.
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
 * Implements the track-click and track-context-menu interfaces itself, and refreshAdapter passes
 * this activity to the PlaylistAdapter constructor, so the adapter can call back into onTrackClick
 * and onCreateTrackContextMenu; transport buttons reach onClick the same way.
 */
public class Audio51659 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Created in onCreate; layoutManager also supplies the first fully visible row that
     * savePlaylistState stores under listIndex and that refreshAdapter scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It is built from resource arrays in onCreate, taken from
     * Audio51659_PlaylistManager on LOADED or EXPANDED broadcasts, or swapped for the service's
     * own instance in onServiceConnected when isSamePlaylist holds; it stays null until one of
     * those runs, so most users null-check it.
     */
    private Playlist playlist;

    /**
     * refreshItem is non-null only while the refresh action exists in the current menu.
     * refreshAnimating records a request to expand that action that arrived before the menu
     * existed; onCreateOptionsMenu honours it, and it is saved as StartProgressWhenActionReady.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;

    /**
     * Last toolbar color from onToolbarSwatchReady, also painted onto the music_controls bar.
     */
    private int toolbarColor;

    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so every broadcast handled here is an in-process local broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * seekBar and titleView are nulled in onStop and looked up again on demand, so those
     * references do not outlive a stop; the two time views are cached on first lookup and kept.
     */
    private SeekBar seekBar;
    /**
     * Whether the refresh menu action is kept. It is true for an expandable playlist and is saved
     * across recreation as NeedRefreshAction.
     */
    private boolean needRefresh;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved and re-shown across recreation.
     */
    private String statusText;
    /**
     * When true, a connected service plays track 0 from onServiceConnected or refreshAdapter,
     * after which it is reset to false.
     */
    private boolean refreshPending;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; command paths check it
     * for null because binding completes asynchronously.
     */
    private AudioService service;
    /**
     * True once onServiceConnected has run, false again after onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    private boolean cacheBound;

    /**
     * Set only by cacheConnection; while it is null the download and delete actions fall back to
     * explicit intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Marks a configuration change in progress; set in onRetainCustomNonConfigurationInstance and
     * cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    /**
     * Vertical scroll of the track-info dialog, saved as TrackInfoScrollY and reapplied after
     * layout in onPrepareDialog so a recreated dialog keeps its place.
     */
    int trackInfoScrollY;

    /**
     * Builds the analytics title from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";
        title = getString(R.string.Audio51659_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The first color, when not -1, becomes toolbarColor and the controls bar background; the
     * second goes to applyTheme, where -1 means derive the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBar, int statusBar2) {
        if (statusBar != -1) {
            toolbarColor = statusBar;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(statusBar2);
    }

    /**
     * Tints shared by applyTheme and the indicator updaters: activeTint marks controls that are
     * on, inactiveTint marks the shuffle and repeat indicators when off. Both start at the same
     * default until applyTheme runs.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * True from bindService in onStart or playTrack until onStop, covering the gap before
     * onServiceConnected sets serviceBound, so onStart does not bind a second time while a
     * connection is pending.
     */
    private boolean serviceBinding = false;

    // A value of -1 derives the tint from the toolbar theme.
    private void applyTheme(int toolbarColor) {
        // When the toolbar theme attribute does not resolve (id 0), activeTint keeps its previous
        // value.
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            activeTint = toolbarColor;
        }

        // inactiveTint falls back to activeTint and is replaced by the theme's secondary color
        // only when the toolbar theme resolves, so off indicators can be told apart from active
        // controls where the theme provides a second color.
        inactiveTint = activeTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), activeTint);
        }

        // Every view here is looked up and null-checked because the controls come from the
        // music_controls ViewStub, which may not have been inflated; play, pause, prev, next and
        // the three text views take activeTint.
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeTint);
        }

        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeTint);
        }

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with inactiveTint; updateShuffleIndicator and
        // updateRepeatIndicator later choose the tint per mode.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeTint);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * the track-info callbacks and showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs of showDialog: DIALOG_PROGRESS is shown first and its
     * onPrepareDialog starts the info fetch; showTrackInfo then removes it and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog sections, written by showTrackInfo and restored from instance
     * state; onPrepareDialog hides any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Whether sharing appears in the context menu and in the toolbar; onCreateOptionsMenu removes
     * the toolbar share item when shareVisible is false.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Creates a dialog once per id; the managed-dialog mechanism keeps it until removeDialog, and
     * onPrepareDialog refreshes its content on each showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in trackInfoView so onPrepareDialog fills this same view every time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancelling clears showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as open and
                                // onCreate no longer forces a fresh playlist load for it.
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

                return dialog;
            }

            // Indeterminate spinner shown while track info is fetched; cancelling it aborts the
            // fetch.
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is copied to a local and the field cleared before cancel(true),
                        // so infoTask is already null when cancellation is processed; pendingItem
                        // is cleared too so a later save does not resume the fetch.
                        if (infoTask != null) {
                            AsyncTask task = infoTask;
                            if (task != null) {
                                infoTask = null;
                                task.cancel(true);

                                pendingItem = null;

                                // removeDialog discards the managed instance rather than keeping
                                // it cached for the next showDialog.
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, and when onCreate
     * reads one back it forces a fresh playlist load with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI compared by isNewHtml; when the pending live item has this URI, onPrepareDialog
     * shows its info at once without starting a fetch. volatile makes writes visible across
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text for an item. With a title, non-empty album, artist and year follow it in
     * parentheses, comma separated and in that order; with none of them the title stands alone.
     * Example: title Song, album A, empty artist, year Y gives Song (A, Y). A remote item then
     * gets a space and its URI appended. Without a title the URI alone is used, and a null item or
     * one with neither gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean isAlbumValid = (album != null && album.length() > 0);
                boolean isArtistValid = (artist != null && artist.length() > 0);
                boolean isYearValid = (year != null && year.length() > 0);

                if (isAlbumValid || isArtistValid || isYearValid) {
                    text = title + " (";

                    if (isAlbumValid) {
                        text += album;

                        if (isArtistValid) {
                            text += ", ";
                            text += artist;
                        }

                        if (isYearValid) {
                            text += ", ";
                            text += year;
                        }
                    } else {
                        if (isArtistValid) {
                            text += artist;

                            if (isYearValid) {
                                text += ", ";
                                text += year;
                            }
                        } else if (isYearValid) {
                            text += year;
                        }
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // Only titled items reach this, so a titleless remote item, which already shows
                // its URI, does not get it twice.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
        String invite = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return invite;
    }

    /**
     * Repeat and shuffle cases only record the chosen mode inside the switch; it is applied once
     * after the switch. Anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (id) {
            // Refresh stores the list scroll position and rebuilds the playlist from the resource
            // arrays through the manager, which also shows the refresh spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Commands reach the service as explicit intents to its own class through
            // startService, using the action name the service reports.
            case R.id.stop: {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text prefers what the service reports as now playing, ignoring the no_track
            // placeholder, and appends the URI of a remote current item. Without a loaded track it
            // describes the local current item, and if everything is empty it falls back to
            // listening_to with the app name. Example: now-playing text X for a local file gives
            // listening_to applied to X.
            case R.id.share: {
                String text = "";

                if (service != null && service.hasTrack()) {
                    String track = service.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem pendingTrackInfo = service.getCurrentItem();
                    if (pendingTrackInfo != null && pendingTrackInfo.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += pendingTrackInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

        }

        // A repeat choice is applied only when a playlist exists; a shuffle choice is applied
        // regardless, since setShuffleMode null-checks both playlists itself.
        if (repeatMode != null) {
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);

        }

        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * True when the track arrays are expandable, meaning the playlist is obtained through
     * Audio51659_PlaylistManager; onStop then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Writes to the activity's getPreferences file, not to the named file of getPrefs. listIndex
     * is what refreshAdapter scrolls back to; the playback state and current index are written
     * alongside it when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible or the list is empty, becomes 0
            // so the restore scrolls to the top.
            if (firstPos == RecyclerView.NO_POSITION) firstPos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs when returning from stopped. For a manager-backed playlist it resumes ads and asks the
     * manager what it last did: EXPANDED starts a new expansion, SAVED a reload with a max age of
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio51659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch, drops the pending item and the service reference, and stops
     * the blinker so its runnable no longer toggles the time view.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            AsyncTask task = infoTask;
            if (task != null) {
                infoTask = null;
                task.cancel(true);
            }
        }

        pendingItem = null;

        service = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The framework calls this only when the activity is recreated for a configuration change, so
     * this is where configChanging becomes true.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate, which does the restoring; renaming a key on
     * one side only loses that value silently. The dialog scroll offset is captured from the live
     * view only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key spelling LastBad7Html must stay identical to the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        // refreshAnimating is stored under StartProgressWhenActionReady so a spinner requested
        // before the menu existed is still shown after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra happens here because onCreate restores all saved fields.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True while the track-info dialog is open; saved as ShowingTrackInfo and used by onCreate to
     * force an immediate playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Share is forced into the toolbar with its icon when shareVisible is set, and removed
     * otherwise. The refresh item stays only when needRefresh holds; if an expansion began before
     * this menu existed, refreshAnimating is set and the action is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads an ad into contentAdLayout after the base class's delayed-load work; onCreate also
     * loads one there immediately.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Delegates to the shared parentChecker created in the static initializer.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    static {
        // Runs once at class load. The two static fields are declared further down without
        // initializers, so these assignments stand; an initializer added to either declaration
        // would run after this block and overwrite its value.
        enabledFlag = true;

        parentChecker = new AndromoActivity.ParentChecker();
    }

    private static boolean enabledFlag;
    private static AndromoActivity.ParentChecker parentChecker;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the player type, binds the playback service once, registers the three local receivers
     * and draws the player UI; refreshPlayerUi shows the disabled no-track state until
     * onServiceConnected calls it again with a service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService because the connection arrives
            // asynchronously; any check before onServiceConnected sees the flag and does not bind
            // again.
            serviceBinding = true;

            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the action and
            // PLAYER_TYPE extra travel with the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts: state changes, now-playing text, seek position, track changes and
        // errors, all handled by AudioServiceReceiver.
        if (serviceReceiver == null) {
            String action = "com.evriren.bestapp.broadcast.STATE_CHANGED";

            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.evriren.bestapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Outcome broadcasts of SetRingtoneService, the service started by setRingtoneOrSound.
        if (ringtoneReceiver == null) {
            String action = "com.evriren.bestapp.SetRingtoneService.RINGTONE_SET";

            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the playlist manager's load, expand and save requests, plus its errors,
        // handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            String action = "com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_LOADED";

            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Undoes onStart: saves a manager-backed playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds and unregisters every receiver. Flags and fields
     * are reset so the next onStart binds and registers afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio51659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also while a bind is still pending, since bindService has already registered
        // playbackConnection; both flags are cleared so onStart can bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next use looks the views up again.
        titleView = null;

        seekBar = null;

        // Collapses the refresh action and clears refreshAnimating, so a spinner is not carried
        // into the next start.
        hideRefreshItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.evriren.bestapp.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Stored mode first, defaulting to SEQUENTIAL when nothing is stored. valueOf never returns
     * null and throws IllegalArgumentException for an unknown stored name, so the fallback chain
     * below runs only when getPrefs returns null: the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(text);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * One toast reused for all status messages; showToast replaces its text, so quick repeated
     * taps update the same toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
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
     * OK and Cancel share one click handler, which tells them apart by the which argument; back or
     * an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler);

        builder.setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pending ringtone command and the playlist row it targets, or -1 when nothing is pending.
     * Commands 1, 2 and 3 mean ringtone, notification sound and alarm sound, matching the
     * context-menu groups. They must survive the asynchronous permission steps, whose callbacks
     * read them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    /**
     * Second permission step, after WRITE_SETTINGS. Without storage permission it shows a
     * rationale when the platform asks for one, then requests the permission with the command as
     * request code so onRequestPermissionsResult maps it back. With permission it acts at once and
     * clears both fields. Example: alarm on row 4 with permission granted calls
     * setRingtoneOrSound(4, TYPE_ALARM).
     */
    private void setAudioWithPermission(int command, final int index) {
        permissionRequestCode = command;
        permissionRequestArg = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Do not clear permissionRequestCode or permissionRequestArg.
                                        ActivityCompat.requestPermissions(Audio51659.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                // Do not clear permissionRequestCode or permissionRequestArg.
                ActivityCompat.requestPermissions(Audio51659.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // The command was stored just above, so this switch dispatches it; any other value
            // does nothing before the fields are reset.
            switch (permissionRequestCode) {
                case 1: {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * The request code is the stored command. An empty grantResults array, which the platform
     * delivers when the request is interrupted, counts as a refusal. Codes other than 1 to 3
     * belong to the base class. The pending fields are cleared in every case, so a refusal ends
     * the attempt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, then persists
     * it, so getRepeatMode reads the new value from then on; the toast is shown only for a
     * non-empty message, which menu selections do not pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint; ONE_TRACK uses the
     * repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist, then the service's playlist. The service's copy is shuffled
     * only when there is no local playlist, or when hasSameOrder reports false. The mode is
     * then persisted for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Only a switch to SHUFFLE reorders; switching to SEQUENTIAL only changes the mode
            // field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = null;

        if (service != null) {
            current = service.getPlaylist();
        }

        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service can hold the same Playlist object as this activity, as when
                // onServiceConnected adopts the service's instance; that object was already
                // shuffled above, and hasSameOrder decides whether it is shuffled again.
                if (playlist == null || !current.hasSameOrder(playlist)) {
                    current.shuffle();
                }
            }
        }

        // The indicator and the stored mode are updated even when neither playlist exists.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Display rotation captured in onCreate, or -1 if the display was unavailable.
     */
    private int displayRotation = -1;

    /**
     * Wires the controls and list, restores saved state, and obtains the playlist either directly
     * from resources or through a manager load that finishes later in PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleId = R.string.Audio51659_activity_title;

        setToolbarTitle(titleId);

        // The controls are a ViewStub. An inflated id of -1, the value of View.NO_ID, leaves the
        // inflated root with the id declared in the music_controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // onClick dispatches all these buttons by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));

        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it is used in share texts.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean refreshExpand = false;

        // Restores the state written by onSaveInstanceState. A saved pending item means an info
        // fetch was interrupted, and refreshExpand then forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshExpand = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown immediately, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra is honoured only on first creation, so recreation does not
        // restart a track; a missing or negative value leaves -1, meaning none.
        autoPlayTrack = -1;

        int pendingTrack = -1;

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingTrack = intent.getIntExtra("AutoPlayTrack", pendingTrack);

            intent.getBooleanExtra("fromNotification", false);
        }

        if (pendingTrack >= 0) {
            autoPlayTrack = pendingTrack;
        }

        refreshPending = false;

        // If the manager is not already loading or expanding, decide how to obtain the playlist: a
        // manager load when the track arrays are expandable, otherwise a direct build from the
        // resource arrays.
        if (!Audio51659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51659_track_types, R.array.Audio51659_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Max age of 24 × 60 × 60 × 1000 = 86,400,000 ms, lowered to 0 when the info
                // dialog was open or an info fetch was pending.
                long maxAge = 24L * 60L * 60L * 1000L;

                if (showingTrackInfo || refreshExpand) {
                    maxAge = 0L;
                }

                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key and id match those set in expandPlaylist, so both builds
                // describe the same playlist.
                builder.key = "Audio51659/playlist_413469_341420_51659";

                // withResources reads the files, titles, descriptions and track types arrays; the
                // modes come from the preferences file, as in expandPlaylist.
                Playlist.PlaylistBuilder tracks = builder.withResources(this, R.array.Audio51659_track_files, R.array.Audio51659_track_titles, R.array.Audio51659_track_descriptions, R.array.Audio51659_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();

                // refreshAdapter then creates the adapter for this playlist, restores the scroll
                // position and serves any auto-play request if the service is already connected.
                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            // The manager is already busy, as when the activity is recreated mid-load, so no new
            // request is sent and its broadcast will deliver the playlist. Expandability is
            // computed only on first creation and otherwise comes from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio51659_track_types, R.array.Audio51659_track_files);

                needRefresh = playlistExpandable;
            }

            // refreshItem is still null during onCreate, so showRefreshItem only sets
            // refreshAnimating and onCreateOptionsMenu expands the action later.
            if (Audio51659_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyTheme(-1);
    }

    /**
     * For the info dialog, fills each section and hides those with no value; for the progress
     * dialog, starts the fetch for pendingItem. Because this runs on every showDialog, each
     * showDialog(DIALOG_PROGRESS) begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the track_has_no_title text instead of hiding
                    // the section, unlike the sections below.
                    boolean hasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);

                    text.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section has a heading, a rule and a text view, shown or hidden
                // together depending on whether the value is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new text is laid out; only done when
                        // a description exists.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live items use the stream-info task unless their URI equals lastBadHtml, in which
            // case the empty result is shown directly. Other items use the metadata task, fed an
            // asset file descriptor for assets and the URI otherwise.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLive()) {
                    boolean isNew = isNewHtml(item.uri);
                    if (!isNew) {
                        showTrackInfo(item, LoadResult.empty());
                    } else {
                        // pendingItem is reassigned to the same item; it stays set until
                        // showTrackInfo or a cancel clears it.
                        pendingItem = item;

                        Audio51659StreamInfoCallback callback = new Audio51659StreamInfoCallback(this, item);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }

                } else {
                    pendingItem = item;

                    Audio51659TrackInfoReceiver callback = new Audio51659TrackInfoReceiver(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String fileName = item.uri;

                            // Assets sit under the playlist folder when one is set: folder audio
                            // and URI a.mp3 open audio/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio51659TrackInfoFallback(this, item));
                            }
                        }

                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        infoTask = task;

                        task.execute(item.uri);
                    }
                }

            } else {
                // No pending item to describe, so an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio51659TrackInfoError(this));
                }
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * Each tick toggles the current-time view between visible and invisible; the service receiver
     * starts it on Paused, and resetBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles playback broadcasts only while the service is playing this screen's playlist, so
     * playback of a different playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                String command = intent.getStringExtra(
                        "com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name: NullPointerException for
                // null, IllegalArgumentException otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(command);

                switch (state) {
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        resetBlink();
                        break;

                    // Paused keeps the position shown but starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // Stopped zeroes the seek bar and time, stops the blink and clears a shown
                    // title other than no_track, so a stopped player shows no stale track name.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the upcoming track's text and the pause button at once,
                    // before playback actually starts.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // Ignored after onStop nulls seekBar, until refreshPlayerUi looks it up again.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text while the service is stopped blanks
                // the title instead, unless it already shows no_track, matching the Stopped case
                // above.
                String text = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String msg = intent.getStringExtra(
                        "com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; does nothing while the controls are absent.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Note: This may be called before the service is bound.
    // It also may be called before or after the default playlist
    // is created.
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // shown later.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; later steps still null-check service.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Draws the player state now that the service is known.
            refreshPlayerUi();

            if (service != null && isPlayingThisPlaylist()) {
                if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles playlists: if the service already holds a non-empty playlist that
            // isSamePlaylist matches, this screen adopts the service's instance so both see one
            // current index and state; if the service's playlist is null or empty, it receives
            // this one. A different non-empty playlist in the service is left alone.
            if (playlist != null && service != null) {
                Playlist pl = service.getPlaylist();

                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;

                        service.startIndex = 0;

                        service.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);

                    service.startIndex = 0;

                    service.setAutoStart(false);
                }

                // A pending auto-play request wins over refreshPending and is consumed so it plays
                // only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            // Indicators follow the stored modes, not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;

        }
    };

    /**
     * On connection stores the cache service, then calls setCurrentItem and loadAndMerge with the
     * two cache file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            cacheService.setCurrentItem("audio_cache.dat");

            cacheService.loadAndMerge("Audio51659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;

        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A playing flag counts only when this playlist is the one playing, so playback of another
     * playlist shows Play here. Exactly one of play and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and makes the time visible, but only once currentTimeView has been looked
     * up.
     */
    void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing; the chain ends when playback
     * stops, the service reference is gone, or seekBar has been nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service == null) {
                return;
            }

            if (seekBar != null) {
                int pos = service.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormatter.format(pos));

                } else {
                    // A position of -1 means unknown; ProgressBar clamps it to its minimum, and
                    // the label shows 0:00.
                    seekBar.setProgress(pos);

                    setCurrentTime("0:00");
                }

                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * False whenever the service or playlist is missing; otherwise isSamePlaylist decides against
     * whatever playlist the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist =
                (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));

        return thisPlaylist;
    }

    /**
     * Routes button taps by view id. Play hands this playlist to the service before starting it;
     * prev and next drive the service only while it plays this playlist, and otherwise move the
     * local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        int buttonId = 0;

        if (view != null) {
            buttonId = view.getId();
        }
        // A null view leaves id 0, which matches no button.
        if (buttonId == 0) {
            return;
        }

        if (buttonId == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;

                Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                // Starts from the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(),
                        null, this, service.getClass());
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
        } else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(service.getNextAction(),
                        null, this, service.getClass());
                startService(intent);
            } else if ((playlist != null)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast for
            // the new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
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
     * Handles manager results. LOADED and EXPANDED both adopt the manager's current playlist,
     * apply the stored modes, reconcile the current index with the service, hand the result to the
     * service and refresh the list; LOADED also saves and redraws the player, EXPANDED also
     * collapses the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Computed before the local playlist is replaced: true when the service exists and
                // holds either no playlist or one that isSamePlaylist matches with the old local
                // one.
                boolean samePlaylist = true;

                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                // Stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio51659_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (service != null && playlist != null) {
                        Playlist serviceList = service.getPlaylist();

                        boolean isCopy = true;

                        if (serviceList != null) {
                            Playlist.prepare();

                            // When the lists differ but are the same playlist, the loaded copy
                            // takes over the service's current track. If the service's index is -1
                            // or points at an item other than the one it is playing, that item is
                            // looked up in the new list by equality, then by URI. Example: the
                            // service playing item Y found at index 5 gives setCurrentIndex(5); if
                            // Y is not found, -1 fails isValidIndex and the loaded index stays.
                            if (!serviceList.matches(playlist)) {
                                isCopy = serviceList.isSamePlaylist(playlist);
                                if (isCopy) {
                                    int serviceIndex = serviceList.getCurrentIndex();
                                    boolean needSync = (serviceIndex == -1);

                                    if (!needSync) {
                                        AudioItem serviceItem =
                                                serviceList.getItem(serviceIndex);
                                        AudioItem item = service.getCurrentItem();

                                        if (!AudioItem.areSame(serviceItem, item)) {
                                            needSync = true;
                                        }
                                    }

                                    if (needSync) {
                                        serviceIndex = -1;

                                        AudioItem item = service.getCurrentItem();
                                        if (item != null) {
                                            serviceIndex = playlist.indexOf(item);
                                            if (serviceIndex == -1) {
                                                serviceIndex = playlist.indexOfUri(item.uri);
                                            }
                                        }
                                    }

                                    if (playlist.isValidIndex(serviceIndex)) {
                                        playlist.setCurrentIndex(serviceIndex);
                                    }
                                }
                            }

                            // Only a copy of the service's playlist takes its playback state; a
                            // different playlist keeps its own.
                            if (isCopy) {
                                playlist.playbackState = service.getPlaybackState();
                            }
                        }

                        // isCopy stays true when the service has no playlist or an identical one,
                        // so the service is handed the loaded instance in those cases too.
                        if (isCopy) {
                            service.setPlaylist(playlist);

                            service.startIndex = 0;
                        }
                    }

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted playlist back through the manager, with the stored modes
                    // and synced index.
                    savePlaylist();

                    // samePlaylist is true only when service was non-null above, so service can be
                    // dereferenced here.
                    if (samePlaylist) {
                        service.setPlaylist(playlist);

                        service.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (service != null && isPlayingThisPlaylist()) {
                        if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // On PLAYLIST_NOT_LOADED the playlist is rebuilt from resources instead.
                expandPlaylist();

            } else if ("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;

                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio51659_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (service != null && playlist != null) {
                        Playlist serviceList = service.getPlaylist();

                        boolean isCopy = true;

                        if (serviceList != null) {
                            Playlist.prepare();

                            if (!serviceList.matches(playlist)) {
                                isCopy = serviceList.isSamePlaylist(playlist);
                                if (isCopy) {
                                    int serviceIndex = serviceList.getCurrentIndex();
                                    boolean needSync = (serviceIndex == -1);

                                    if (!needSync) {
                                        AudioItem serviceItem =
                                                serviceList.getItem(serviceIndex);
                                        AudioItem item = service.getCurrentItem();

                                        if (!AudioItem.areSame(serviceItem, item)) {
                                            needSync = true;
                                        }
                                    }

                                    if (needSync) {
                                        serviceIndex = -1;

                                        AudioItem item = service.getCurrentItem();
                                        if (item != null) {
                                            serviceIndex = playlist.indexOf(item);
                                            if (serviceIndex == -1) {
                                                serviceIndex = playlist.indexOfUri(item.uri);
                                            }
                                        }
                                    }

                                    if (playlist.isValidIndex(serviceIndex)) {
                                        playlist.setCurrentIndex(serviceIndex);
                                    }
                                }
                            }

                            if (isCopy) {
                                playlist.playbackState = service.getPlaybackState();
                            }
                        }

                        if (isCopy) {
                            service.setPlaylist(playlist);

                            service.startIndex = 0;
                        }
                    }

                    // Unlike LOADED, nothing is saved here; the EXPAND request already asked the
                    // manager to save after expanding.
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        service.setPlaylist(playlist);

                        service.startIndex = 0;
                    }
                }

                // Collapses the spinner shown by expandPlaylist, whether or not a playlist
                // arrived.
                hideRefreshItem();
            } else if ("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evriren.bestapp.Audio51659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(
                        "com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING acts,
                    // collapsing the spinner; saving and loading errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex. With a connected service it serves a pending auto-play request, or plays
     * track 0 when refreshPending is set.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio51659);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the row saved by savePlaylistState, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());

                // Auto-play never interrupts active playback: it starts only when the service is
                // stopped, or paused on a different playlist. Example: the service paused on this
                // same playlist stays paused and the request is simply dropped.
                if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!refreshPending) {
                // Nothing pending; refreshPending stays as it is.
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Row index to play once the service is available, or -1 for none; set from the launching
     * intent in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves the local cursor, then plays the row only if the adapter yields an item for it and a
     * service exists. The playlist is handed to the service and the play intent names the row, so
     * the service starts there.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);

                service.startIndex = 0;

                service.setAutoStart(false);

                Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping titleView makes the next setTrackTitle look it up again.
                titleView = null;

                // If the service is not yet bound, the same play intent is used to bind; otherwise
                // the UI is redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
     * ids the row position; onContextItemSelected decodes both. An invalid position leaves the
     * menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when the device reports a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager is
     * treated as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Below API level M, WRITE_SETTINGS is an install-time grant, so true is returned; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The item id is the row position and the group id the action. Ringtone actions need
     * WRITE_SETTINGS first and storage permission second; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean used = false;

        int position = item.getItemId();
        if (position != -1) {
            boolean track = false;

            switch (item.getGroupId()) {
                case 1:  // Ringtone
                    // Without WRITE_SETTINGS the user is sent to the system screen first; with it,
                    // the storage step starts directly.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, position);
                            used = true;
                        } else {
                            requestWriteSettingsPermission(1, position);
                            used = true;
                        }
                    }

                    break;

                case 2:  // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, position);
                            used = true;
                        } else {
                            requestWriteSettingsPermission(2, position);
                            used = true;
                        }
                    }

                    break;

                case 3:  // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, position);
                            used = true;
                        } else {
                            requestWriteSettingsPermission(3, position);

                            used = true;
                        }
                    }

                    break;

                case 4:  // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem pendingTrackInfo = this.playlist.getItem(position);
                            if (pendingTrackInfo != null) {
                                // Uses the same describeItem text as the toolbar share, falling
                                // back to the app name.
                                String text = describeItem(pendingTrackInfo);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            used = true;
                        }
                    }

                    break;

                // Downloads a non-live item and starts playback when done. The autoplay
                // PendingIntent targets AudioService with the row, playlist id, manager prefix and
                // title, and carries a second PendingIntent that reloads the saved JSON playlist.
                // Fresh request codes from IdGenerator.next keep these PendingIntents distinct,
                // because the platform treats intents that differ only in extras as the same
                // PendingIntent.
                case 11: {  // Download and autoplay
                    AudioItem downloadItem = null;
                    if (this.playlist != null) {
                        downloadItem = this.playlist.getItem(position);
                    }

                    if (downloadItem != null && downloadItem.isDownloadable()) {
                        if (!downloadItem.type.isLive()) {
                            int id = IdGenerator.next();

                            Playlist playlist = this.playlist;

                            String uri = downloadItem.uri;
                            String title = downloadItem.title;

                            Intent autoplayIntent = new Intent("com.evriren.bestapp.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                autoplayIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", playlist.id);
                            }

                            autoplayIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX", Audio51659_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio51659_PlaylistManager.createLoadIntent(this, "Audio51659_playlist.json");
                            PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadPlaylistIntent, 0);
                            autoplayIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, id, autoplayIntent, 0);

                            if (autoplayPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an explicit DOWNLOAD intent carries the URI, autoplay
                                // flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                used = true;
                            }

                            // used is still false here unless the PendingIntent could not be
                            // created.
                            if (!used) {
                                getEventName();
                                getActivityTitleForAnalytics();

                                used = true;
                            }
                        }
                    }

                    break;
                }

                // Download without autoplay; live items are skipped.
                case 12: { // Download only
                    AudioItem downloadItem = null;

                    if (this.playlist != null) {
                        downloadItem = this.playlist.getItem(position);
                    }

                    if (downloadItem != null && downloadItem.isDownloadable()) {
                        if (!downloadItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }

                            used = true;
                        }
                    }

                    break;
                }

                // Cancelling requires a bound cache service; there is no intent path for it.
                case 13: { // Cancel download
                    AudioItem downloadItem = null;

                    if (this.playlist != null && cacheService != null) {
                        downloadItem = this.playlist.getItem(position);

                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                            used = true;
                        }
                    }
                    break;
                }

                case 14: // Play track
                case 15:
                    playTrack(position);
                    used = true;

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:  // Pause
                    if (service != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(service.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(position)) {
                                track = true;
                            }
                        }

                        if (track) {
                            service.startIndex = 0;

                            service.setAutoStart(false);

                            Intent intent = new Intent(service.getPauseAction(),
                                    null, this, service.getClass());
                            startService(intent);

                            used = true;
                        }
                    }

                    break;

                case 17:  // Stop
                    if (service != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(service.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(position)) {
                                track = true;
                            }
                        }

                        if (track) {
                            service.startIndex = 0;

                            service.setAutoStart(false);

                            Intent intent = new Intent(service.getStopAction(),
                                    null, this, service.getClass());
                            startService(intent);

                            used = true;
                        }
                    }

                    break;

                // For the playing row, seeks the service to 0 and resets the cached progress; for
                // any other row, resets only the cached progress, which needs the cache service.
                // The list is redrawn when either happened.
                case 18:  // Reset playback position
                    if (service != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            service.startIndex = 0;

                            service.setAutoStart(false);

                            service.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        this.playlist.getUri(position), 0);
                            }

                            track = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    this.playlist.getUri(position), 0);

                            track = true;
                        }

                        if (track) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            used = true;
                        }
                    }

                    break;

                // Deletes the cached file, directly or through an explicit DELETE intent.
                case 19: { // Remove from cache
                    AudioItem cachedItem = null;

                    if (this.playlist != null) {
                        cachedItem = this.playlist.getItem(position);
                    }

                    if (cachedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cachedItem.uri);
                        } else {
                            Intent removeIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", cachedItem.uri);
                            startService(removeIntent);
                        }

                        used = true;
                    }

                    break;
                }

                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                case 6: { // Show track info
                    if (this.playlist != null) {
                        final AudioItem pendingTrackInfo = this.playlist.getItem(position);
                        if (pendingTrackInfo != null) {
                            boolean isLiveStream = pendingTrackInfo.type.isLive();
                            this.pendingItem = pendingTrackInfo;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    used = true;
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group consumes the selection.
            used = true;
        } else {
            // Item id -1 is not a track row, so the base class handles it.
            used = super.onContextItemSelected(item);
        }

        return used;
    }

    /**
     * First permission step for ringtone actions. The command and row are stored, then after
     * confirmation the system write-settings screen opens for this package; onActivityResult
     * resumes from there. Declining or cancelling clears both fields.
     */
    private void requestWriteSettingsPermission(int command, final int index) {
        permissionRequestCode = command;

        this.permissionRequestArg = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Do not clear permissionRequestCode or permissionRequestArg.

                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evriren.bestapp"));

                                // Request code 50 is what onActivityResult matches.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * For request code 50 the outcome is checked with canWriteSettings rather than resultCode.
     * Granted with a pending command, the flow continues to the storage permission step; otherwise
     * the pending command is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both fields still hold the values stored before the settings screen opened,
                    // since the confirm dialog's OK path leaves them set.
                    if (permissionRequestCode != -1 &&
                            permissionRequestArg != -1) {
                        setAudioWithPermission(permissionRequestCode,
                                permissionRequestArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts SetRingtoneService for a row after checking, in order: external storage mounted, a
     * playlist, a valid row, a non-live item, and a phone when the type is a ringtone. Each failed
     * check shows its own toast. The outcome comes back as a RINGTONE_SET or ERROR broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, final int ringtoneType) {
        final String folderPath = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(folderPath)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    boolean liveStream = item.type.isLive();

                    if (!liveStream) {
                        // Notification and alarm sounds are allowed without a phone; only
                        // ringtones need one.
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);

                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the type for toast messages; any type other than the three RingtoneManager constants
     * throws IllegalArgumentException, and every caller here passes one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String text = getString(stringId);

        return text;
    }

    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, every non-null
     * URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew = (uri != null && !uri.equals(lastBadHtml));

        return isNew;
    }

    /**
     * The playlist is published to the manager's static slot before startService, since the SAVE
     * request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51659.PlaylistManager.action.SAVE",
                null, this, Audio51659_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                "Audio51659_playlist.json");

        Audio51659_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * With no refresh item yet, refreshAnimating becomes true so onCreateOptionsMenu expands the
     * action once it exists; with an item it is expanded now and the flag is false.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        refreshAnimating = (refreshItem == null);
    }

    /**
     * Collapses the action if present and always clears refreshAnimating, so a later menu creation
     * does not expand it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Redraws the controls from the service. While it plays this playlist: seek bar enabled,
     * position, duration and title shown, progress updater started, and user drags forwarded as
     * seeks. Otherwise everything is reset to the no-track state and the list redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());

                    // The service's text replaces the title only when no title view is cached yet
                    // or the title is null or no_track, so an error message shown earlier is not
                    // overwritten.
                    if (titleView == null || (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    String text = "0:00";

                    int pos = service.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        text = TimeFormatter.format(pos);

                    } else {
                        seekBar.setProgress(0);

                        text = "0:00";
                    }

                    setCurrentTime(text);

                    text = "0:00";

                    int dur = service.getDuration();

                    // A duration of -1, meaning unknown, shows 0:00.
                    if (dur != -1) {
                        text = TimeFormatter.format(dur);
                    }

                    setTotalTime(text);

                    // The progress updater is started only during playback.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; progress
                        // set by the updater or by broadcasts has fromUser false and is ignored.
                        if (fromUser) {
                            if (service != null) {
                                if (isPlayingThisPlaylist()) {
                                    service.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * -1 means not yet resolved. onCreate replaces it with the app name's resource id.
     */
    int appNameId = -1;

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with playback. activity must be assigned before execute, since doInBackground dereferences
     * it. Cancelling stops the loop at the next item, and onPostExecute redraws the list only when
     * some status changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio51659 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean someResultsReplaced = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowCache = CacheSettings.isCacheAvailable();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();

                int size = 0;

                // With a service, a track can be current only if the service plays this playlist;
                // otherwise AudioItem.empty is compared instead of the service's item.
                if (activity.service != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());

                    AudioItem currentTrackInfo = null;

                    if (samePlaylist) {
                        currentTrackInfo = activity.service.getCurrentItem();
                    } else {
                        currentTrackInfo = AudioItem.empty();
                    }

                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean currentTrack = item.isSameTrack(currentTrackInfo);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Pinned entries whose file is missing, or whose presence cannot
                                // be checked because caching is unavailable, are marked not
                                // downloaded.
                                if (cacheItem.pinned) {
                                    boolean present = false;

                                    if (allowCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        present = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }

                                    if (!present) {
                                        activity.cacheService.setDownloaded(uri, false);

                                        someResultsReplaced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry is confirmed when its file exists and
                                    // reset to NONE when not; both count as a change.
                                    boolean present = false;

                                    if (allowCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        present = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }

                                    if (present) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    someResultsReplaced = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not live; PLAYING or STREAMING
                                // entries that are not the current track become STOPPED.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.
                                        PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentTrack) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);

                                        someResultsReplaced = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist) {
                                if (currentTrack) {
                                    if (activity.service.isPlaying()) {
                                        if (activity.service.isStreaming()) {
                                            activity.cacheService.setStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                        }

                                        someResultsReplaced = true;
                                    } else if (activity.service.isPaused()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        someResultsReplaced = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-presence checks run; a pinned entry whose
                    // file exists is skipped with continue.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean present = false;

                                    if (allowCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        present = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    }

                                    if (present) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);

                                    someResultsReplaced = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = false;

                                    if (allowCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        present = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    }

                                    if (present) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    someResultsReplaced = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed result read by onPostExecute.
            return new Boolean(someResultsReplaced);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not touch the views.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Publishes a seed playlist with the same key, source, modes and id as the direct
     * build in onCreate. It then asks the manager to expand the four resource arrays and save the
     * result to the JSON file. The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evriren.bestapp.Audio51659.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio51659_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51659/playlist_413469_341420_51659";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The seed must be published before startService, because the EXPAND intent carries only
        // resource ids and the file name.
        Audio51659_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51659_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51659_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51659_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51659_track_types);

        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
                "Audio51659_playlist.json");
        // The manager saves the expanded playlist to the JSON file itself, which is why the
        // EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given max age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.evriren.bestapp.Audio51659.PlaylistManager.action.LOAD", null,
                this, Audio51659_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51659_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fetch state is cleared at once and the dialog work is posted to the handler's thread. A
     * result other than LoadResult.empty() adds the song title and a status block to the dialog;
     * otherwise only the item's own title and description are shown.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        infoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // All fields are reset first so nothing from a previous track's dialog
                    // remains.
                    trackInfoTitle = "";
                    trackInfoShoutcast = "";

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = "";

                    // The comparison is by reference, so only the exact object returned by
                    // LoadResult.empty(), as onPrepareDialog passes for a known URI, counts as no
                    // result.
                    if (result != null && result != LoadResult.
                            empty()) {
                        String separator = System.getProperty("line.separator");

                        boolean titleValid = (result.getSongTitle().length() > 0);

                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune; an empty song title leaves just Radio.
                        trackInfoTitle = titleValid ? (item.title + separator + separator + result.getSongTitle()) : item.title;

                        // Online or offline from status, then current and unique listeners, peak,
                        // max and bitrate, one per line.
                        trackInfoShoutcast = getString(
                                result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + separator +
                                getString(
                                        R.string.metadata_peak_listeners, result.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + separator + getString(
                                R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;

                    }

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; a saved offset applies only to a restored
                    // dialog.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
