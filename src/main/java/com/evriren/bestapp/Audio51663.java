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
 * Serves as its own View.OnClickListener for the transport and indicator buttons wired in
 * onCreate, and as PlaylistAdapter's track click and context-menu listener, which is why
 * refreshPlaylistView passes this three times when it constructs the adapter.
 */
public class Audio51663 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppInfo.getAppNameId;
     * share text falls back to that name when there is nothing else to say.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playerStateHolder;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Playlist this screen lists and edits. It can be a different object from the service's, so
     * isPlayingCurrentPlaylist compares the two with isSamePlaylist. PlaylistManagerReceiver
     * replaces it after each load or expansion, and onServiceConnected swaps in the service's
     * instance when both describe the same playlist, after which both sides work on one object and
     * one current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message updates the toast already
     * created instead of building another.
     */
    private Toast toast = null;
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Colour for active controls and text; applyThemeColors replaces this starting value from the
     * theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme's secondary colour, or copies accentColor when the theme attribute is missing.
     */
    private int tintColor = -536870913;

    /**
     * These three flags gate both the context-menu entries added in onCreateTrackContextMenu and
     * the matching handlers in onContextItemSelected, for ringtone, notification and alarm
     * respectively.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Gates the per-track share entry and its handler, context group 4.
     */
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is kept in the menu or removed.
     */
    private boolean shareMenuVisible = true;
    private boolean cacheBound;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * True while the track-info dialog is up; saved across recreation, and in onCreate it makes
     * the cached playlist load with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Request to play track 0 once both a playlist and the service are present; onServiceConnected
     * or refreshPlaylistView, whichever acts on it first, resets it to false so it runs at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the pause blink: each titleBlinker tick shows the current-time text when true,
     * hides it when false, then flips the flag.
     */
    private boolean titleBlinkVisible = false;
    /**
     * serviceBound is set by onServiceConnected, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; when true the list
     * comes from the playlist manager, is saved in onStop, is reloaded in onRestart, and the
     * refresh action is offered.
     */
    private boolean playlistIsExpandable;

    /**
     * Permission flow state: pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm,
     * and pendingRequestType holds the track index. Both survive the rationale dialog, the
     * permission prompt and the write-settings screen, and are reset to -1 when the flow ends or
     * is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Created while the activity is constructed, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the looper of that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start, -1 when none; consumed
     * once the playlist and the service are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshMenu when no refresh item exists yet, so onCreateOptionsMenu starts the
     * progress as soon as it finds the item; cleared by hideRefreshMenu.
     */
    private boolean progressWhenReady;

    /**
     * Refresh item whose action view is expanded to show progress while the playlist expands; null
     * when the menu has none.
     */
    private MenuItem refreshMenuItem;

    /**
     * Binding callbacks for AudioService. On connect it takes the service from
     * ServiceBinder.serviceReference, refreshes the controls, resumes the pause blink and
     * reconciles the two playlists; on disconnect only the bound flag is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Audio51663.this.audioService = (AudioService) serviceBinder.serviceReference.get();
            Audio51663.this.serviceBound = true;
            Audio51663.this.refreshPlayerControls();
            // When the service is paused on this screen's playlist, the current-time text starts
            // blinking to show the paused state.
            if (Audio51663.this.audioService != null && Audio51663.this.isPlayingCurrentPlaylist() && Audio51663.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio51663.this.titleBlinker != null) {
                    Audio51663.this.titleBlinker.start();
                }
            }
            if (Audio51663.this.playlist != null && Audio51663.this.audioService != null) {
                Playlist playlist2 = Audio51663.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this playlist starting at
                // index 0 with auto-start turned off.
                if (playlist2 == null || playlist2.size() == 0) {
                    Audio51663.this.audioService.setPlaylist(Audio51663.this.playlist);
                    Audio51663.this.audioService.startIndex = 0;
                    Audio51663.this.audioService.setAutoStart(false);
                } else if (Audio51663.this.playlist.isSamePlaylist(playlist2)) {
                    // When both describe the same playlist, the screen adopts the service's
                    // instance and points the adapter at it, so list rows and the service read one
                    // object and share its current index and order.
                    Audio51663.this.playlist = playlist2;
                    Audio51663.this.audioService.startIndex = 0;
                    Audio51663.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio51663.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist2);
                    }
                }
                // A specific track from the launch intent takes priority over the general request
                // to start at track 0, and both requests are cleared so they run once. Playback
                // goes through playTrackAt, which hands the playlist to the service and sends it
                // an explicit play intent.
                if (Audio51663.this.autoPlayTrack >= 0) {
                    Audio51663.this.playTrackAt(Audio51663.this.autoPlayTrack);
                    Audio51663.this.autoPlayTrack = -1;
                    Audio51663.this.autoPlayPending = false;
                } else if (Audio51663.this.autoPlayPending) {
                    Audio51663.this.playTrackAt(0);
                    Audio51663.this.autoPlayPending = false;
                }
            }
            // Icons are redrawn from the stored modes, which also recolours an active indicator
            // that applyThemeColors painted with the inactive tint.
            Audio51663.this.updateShuffleIcon(Audio51663.this.getShuffleMode());
            Audio51663.this.updateRepeatIcon(Audio51663.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            Audio51663.this.serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService: on connect the service is taken from the binder,
     * given audio_cache.dat through setCurrentItem and then asked to merge entries from
     * Audio51663_cache.dat; on disconnect the bound flag and playerStateHolder are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Audio51663.this.audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            Audio51663.this.cacheBound = true;
            Audio51663.this.audioCacheService.setCurrentItem("audio_cache.dat");
            Audio51663.this.audioCacheService.loadAndMerge("Audio51663_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            Audio51663.this.cacheBound = false;
            Audio51663.this.playerStateHolder = null;
        }
    };
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether later updates may
     * overwrite or blank the title.
     */
    private String statusText;

    /**
     * Builds a share or status line for an item: the title, then whichever of artist, album and
     * year exist in parentheses, plus the uri for remote items, all wrapped in the listening_to
     * string. With no title the uri alone is used; with neither, the result is an empty string so
     * callers can fall back to the app name.
     */
    private String formatNowPlayingText(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackDescription = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present fields are joined with ", ". For example title "Song", artist "A",
                // no album and year "1999" give "Song (A, 1999)"; album "Alb" and year "1999"
                // without artist give "Song (Alb, 1999)"; no artist, album or year leaves plain
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription = trackDescription + " (";
                    if (hasArtist) {
                        trackDescription = trackDescription + artist;
                        if (hasAlbum) {
                            trackDescription = trackDescription + ", " + album;
                        }
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription = trackDescription + album;
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription = trackDescription + year;
                    }
                    trackDescription = trackDescription + ")";
                }
                // Remote items get a space and then their uri appended, so "Song (A)" becomes
                // "Song (A) " followed by the uri.
                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + audioItem.uri;
                }
            } else {
                // Untitled items fall back to the bare uri, with no metadata and no second copy of
                // the uri even when remote.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format; empty text stays empty so the
        // length checks in the share handlers can detect it.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Yields "audio_event": "Audio" lowercased to "audio", followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone type codes 1, 2 and 4 to display names for the toasts in setRingtoneFromItem;
     * any other code throws IllegalArgumentException. The permission handlers translate request
     * codes 1, 2 and 3 into these three types before calling in.
     */
    private String getRingtoneTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * Looks the total-time view up on first use and caches it; a missing view makes the call a
     * no-op. setCurrentTimeText and setTrackTitleText follow the same lazy pattern.
     */
    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }


    /**
     * statusText is updated before the view check, so the remembered title stays current even when
     * the layout has no title view. onStop and playTrackAt null trackTitleView, forcing a fresh
     * lookup on the next call.
     */
    private void setTrackTitleText(String str) {
        statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Stops the pause blink and forces the current-time text visible, since a tick may have left
     * it INVISIBLE. Does nothing until currentTimeView has been looked up, because both the
     * blinker and the view must exist.
     */
    void hideTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored preference wins: because the default passed to getString is OFF's name, a
     * readable preference file yields a mode unless valueOf throws, and the playlist and service
     * fallbacks are reached only when getSharedPreferences returns null. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no RepeatMode constant;
     * setRepeatMode writes name(), so its own values round-trip.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode valueOf = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (valueOf != null) {
            return valueOf;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode valueOf = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (valueOf != null) {
            return valueOf;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, persists the mode and shows the optional message. SHUFFLE reshuffles the local
     * list at once; the service's list is shuffled only when there is no local playlist or
     * hasSameOrder reports that its order differs from the local one. Switching to SEQUENTIAL only
     * sets the field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change to disk synchronously on the calling thread.
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Mirror of setShuffleMode for repeat: the service gets the mode through setRepeatMode and the
     * local playlist through its field, then the indicator, the REPEAT_MODE preference and the
     * optional toast follow. Passing null or an empty message, as the options menu does, skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Named preference file shared by the shuffle and repeat keys, opened with mode 0. It is
     * separate from getPreferences(0), the per-activity file that holds listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity", 0);
    }

    /**
     * SHUFFLE only recolours the current drawable with accentColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable and use tintColor. Returns quietly when the layout has no
     * indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK are coloured with
     * accentColor, while OFF and any other value use the plain repeat drawable in tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Shows pause only when the caller says the service is playing and that service holds this
     * screen's playlist; otherwise shows play. For example, with the service playing another
     * screen's list, passing true still shows play. When both buttons exist exactly one of them is
     * visible.
     */
    private void updatePlayPauseVisibility(boolean z) {
        boolean z2 = z && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (z2) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the refresh item's action view, ending the progress display, and drops any pending
     * request to show it later.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    // Without a menu item yet, remembers to start the progress once the menu is created
    private void showRefreshMenu() {
        // progressWhenReady ends up true only when there was no item to expand; an expanded item
        // leaves nothing pending.
        boolean z;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            z = false;
        } else {
            z = true;
        }
        this.progressWhenReady = z;
    }

    /**
     * Derives accent and tint colours and paints the controls. With -1 the accent comes from the
     * toolbar theme's foreground colour, keeping the previous accent when the theme attribute
     * resolves to 0; any other value is used as the accent directly. The tint is the theme's
     * secondary colour for that accent, or the accent itself without a toolbar theme. Play, pause,
     * prev, next and the three texts take the accent, while both indicators take the tint
     * regardless of mode until updateShuffleIcon or updateRepeatIcon repaints them.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int resolveThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveThemeId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, resolveThemeId));
            }
        } else {
            this.accentColor = i;
        }
        this.tintColor = this.accentColor;
        int resolveThemeId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolveThemeId2 != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, resolveThemeId2), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports phone type 0; with no manager
     * it returns true. The result hides the ringtone entry in the context menu and makes
     * setRingtoneFromItem refuse type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the service exists, a local playlist exists and isSamePlaylist matches it to the
     * service's playlist. Seek handling, prev/next routing, play/pause visibility and every
     * AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Resolves the name through the cache service's getItemPath and tests whether that file
     * exists; false without a cache service or with a null or empty name.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens, and a service without a playlist
        // takes the new one directly. Both callers assign the new playlist to this.playlist first,
        // so matches(this.playlist) compares the service's list with the new one; when they match,
        // only the playback state is copied before the hand-over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service playing some other playlist keeps it and is not handed the new
                    // one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first with indexOf and
                    // then by uri. For example, if the current track moved from position 3 to 5 in
                    // the reloaded list, index becomes 5; -1 or an invalid index leaves the new
                    // list's current index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before being handed over with
                // startIndex 0.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stashes the playlist in Audio51663_PlaylistManager before starting the SAVE action, so the
     * manager already has it when it handles the intent; the PLAYLIST_SAVED broadcast that follows
     * is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51663.PlaylistManager.action.SAVE", null, this, Audio51663_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51663_playlist.json");
        Audio51663_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions need no
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Entry point for setting a track as ringtone (code 1), notification (2) or alarm (3), with i2
     * the track index. Both values are stored first so the dialog callbacks and
     * onRequestPermissionsResult can finish the job. With the storage permission already granted
     * it maps the code to ringtone types 1, 2 and 4, calls setRingtoneFromItem and clears the
     * pending state; otherwise it asks, showing an explanation dialog first when the platform
     * suggests one.
     */
    private void ensureStoragePermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingRequestType = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // -1 is the positive button; the negative button shares this listener
                            // and falls to the default branch, which abandons the request. The
                            // request code reaches onRequestPermissionsResult unchanged.
                            case -1:
                                ActivityCompat.requestPermissions(Audio51663.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio51663.this.pendingRequestCode);
                                return;
                            default:
                                Audio51663.this.pendingRequestCode = -1;
                                Audio51663.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio51663.this.pendingRequestCode = -1;
                        Audio51663.this.pendingRequestType = -1;
                    }
                });
            } else {
                // No explanation needed: the permission is requested directly, with the code
                // telling the result handler which type to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            }
        } else {
            switch (i) {
                case 1:
                    setRingtoneFromItem(i2, 1);
                    break;
                case 2:
                    setRingtoneFromItem(i2, 2);
                    break;
                case 3:
                    setRingtoneFromItem(i2, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Used when the app may not write system settings: after confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * with ensureStoragePermission once access is granted. Declining or cancelling resets the
     * pending state.
     */
    private void ensureWriteSettingsPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingRequestType = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evriren.bestapp"));
                        Audio51663.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio51663.this.pendingRequestCode = -1;
                        Audio51663.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio51663.this.pendingRequestCode = -1;
                Audio51663.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Builds a two-button dialog whose positive and negative buttons share one listener, which
     * tells them apart by the button value; the cancel listener covers a cancel such as the back
     * key.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(17039370, onClickListener).setNegativeButton(17039360, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets track i as ringtone type i2 (1 ringtone, 2 notification, 4 alarm) by starting
     * SetRingtoneService with the item, the playlist folder and the type. Checks run in order:
     * external storage must be mounted, a playlist must exist, the index must give an item, live
     * streams are refused, and a ringtone needs telephony; each failure shows a long toast and
     * stops.
     */
    private void setRingtoneFromItem(int i, int i2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(i)) {
                    audioItem = this.playlist.getItem(i);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(i2)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || i2 != 1) {
                        // hasTelephony() || i2 != 1 lets notification and alarm sounds through on
                        // any device while a plain ringtone needs a phone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(i2)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Plays track i: moves the local cursor, then, if the adapter has an item at i and a service
     * exists, hands the playlist over with auto-start off and sends the service its play action
     * with TRACK_INDEX. The index is a position in both the adapter and the playlist, so both must
     * describe the same list. Without a service or item only the local cursor changes.
     */
    private void playTrackAt(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            this.trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the controls; the direct refresh happens only for an existing binding.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * Drives the pause indication: each tick toggles the current-time text between visible and
     * invisible. Started when the service pauses on this playlist; stopped by hideTitleBlink and
     * onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Audio51663.this.currentTimeView != null) {
                if (Audio51663.this.titleBlinkVisible) {
                    Audio51663.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio51663.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio51663.this.titleBlinkVisible = !Audio51663.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar, times, title and play/pause state from the service. When the service
     * is missing or playing another playlist everything resets to 0:00 and no_track and the list
     * is redrawn. Otherwise the bar spans the track duration, a position or duration of -1 shows
     * 0:00, and while playing progressUpdater is scheduled one second later.
     */
    private void refreshPlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing was shown yet, or the title still reads no_track, so text
                    // that arrived by broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only when it is playing this playlist; the
                // current-time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                        if (z && Audio51663.this.audioService != null) {
                            if (Audio51663.this.isPlayingCurrentPlaylist()) {
                                Audio51663.this.audioService.seekTo(i);
                            }
                            Audio51663.this.setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Updates position and current time, then reschedules itself 1000 ms later for as long as the
     * service reports playing. onStop nulls seekBar, which ends the loop at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Audio51663.this.audioService != null && Audio51663.this.seekBar != null) {
                int position = Audio51663.this.audioService.getPosition();
                if (position != -1) {
                    Audio51663.this.seekBar.setProgress(position);
                    Audio51663.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio51663.this.seekBar.setProgress(position);
                    Audio51663.this.setCurrentTimeText("0:00");
                }
                if (Audio51663.this.audioService.isPlaying()) {
                    Audio51663.this.seekBar.postDelayed(Audio51663.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns true only for a non-null uri that differs from lastTrackHtml; null or an equal value
     * gives false, and the value is not stored. Example: with lastTrackHtml "a", "b" gives true
     * and "a" gives false.
     */
    private boolean isNewTrackHtml(String newTrackHtml) {
        boolean isNew = false;
        if (newTrackHtml != null && (isNew = !newTrackHtml.equals(this.lastTrackHtml))) {
            return isNew;
        }
        return isNew;
    }

    /**
     * Completes a track-info fetch: it forgets the task and pending item at once, then posts the
     * dialog work to mainHandler so that work runs on the handler's thread whoever calls this. The
     * posted code removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadTrackResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                public final void run() {
                    String format2;
                    Audio51663.this.removeDialog(3);
                    // A null or empty result gives just the item title and no stream section;
                    // otherwise the title gains two line separators and the song title when there
                    // is one. For example title "Radio" and song "Tune" give "Radio", a blank
                    // line, then "Tune".
                    if (loadTrackResult == null || loadTrackResult == LoadResult.empty()) {
                        Audio51663.this.trackInfoTitle = audioItem.title;
                        format2 = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (loadTrackResult.getSongTitle().length() > 0) {
                            Audio51663.this.trackInfoTitle = audioItem.title + property + property + loadTrackResult.getSongTitle();
                        } else {
                            Audio51663.this.trackInfoTitle = audioItem.title;
                        }
                        // Stream section: online or offline depending on whether status is
                        // non-zero, then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        format2 = Audio51663.this.getString(loadTrackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property;
                        format2 = ((format2 + Audio51663.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(loadTrackResult.currentListeners), Integer.valueOf(loadTrackResult.uniqueListeners)})) + property + Audio51663.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(loadTrackResult.peakListeners)})) + property + Audio51663.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(loadTrackResult.maxListeners)});
                        format2 = format2 + property + Audio51663.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(loadTrackResult.bitrate)});
                    }
                    Audio51663.this.trackInfoShoutcast = format2;
                    // Artist, album and year are blanked, which makes onPrepareDialog hide those
                    // three sections.
                    Audio51663.this.trackInfoArtist = "";
                    Audio51663.this.trackInfoAlbum = "";
                    Audio51663.this.trackInfoYear = "";
                    Audio51663.this.trackInfoDescription = audioItem.description;
                    Audio51663.this.trackInfoScrollY = 0;
                    Audio51663.this.showingTrackInfo = true;
                    Audio51663.this.showDialog(2);
                    Audio51663.this.isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Records the first fully visible row, 0 when none is fully visible, plus, with a playlist,
     * its playback state name and current index, in the per-activity preferences. Called from
     * onPause and before a refresh; refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter once and afterwards swapping
     * its playlist, scrolls back to the saved row, then performs any pending auto-play. Auto-play
     * runs only when the service is stopped, or paused on a different playlist, so a track already
     * playing or paused in this list is not restarted; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio51663));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // Auto-play waits for both the playlist and the service; onServiceConnected handles it
            // if the service arrives later.
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist2)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON no older than j milliseconds; the outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
     * expand instead.
     */
    private void loadPlaylistFromCache(long j) {
        Intent intent = new Intent("com.evriren.bestapp.Audio51663.PlaylistManager.action.LOAD", null, this, Audio51663_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51663_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a builder with this
     * screen's key, id and stored modes becomes the manager's current playlist, the four array ids
     * travel in the intent, and the manager is told to save the result. The refresh progress shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51663.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51663_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio51663/playlist_413469_341420_51663";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio51663_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51663_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51663_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51663_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51663_track_types);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51663_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51663_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu shows. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on; repeat maps ALL_TRACKS to
     * repeat_mode_all, ONE_TRACK to repeat_mode_single and anything else to repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(i);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, keeps share with the share icon or removes it, and keeps the
     * refresh item only for screens that need it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Capturing the refresh item here lets showRefreshMenu expand it; a progress request made
        // before the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles options items, with z marking an item as consumed. Repeat choices need a playlist
     * and otherwise fall through to super, while the shuffle choices leave z false, so after
     * changing the mode the item is also passed to super.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z = false;
        boolean z2 = this.playlist != null;
        switch (menuItem.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                z = true;
                break;
            case R.id.repeat_mode_all:
                if (z2) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (z2) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (z2) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                    break;
                }
                break;
            // Saves the scroll position first so the rebuilt list can return to it, then
            // re-expands the playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text comes from the service's now-playing text (ignored when empty or
            // no_track) in the listening_to format, plus a space and the uri for remote items;
            // without a service track, from the local current item through formatNowPlayingText;
            // and as a last resort from the app name in the listening_to format. It is sent as a
            // plain-text SEND intent.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                z = true;
                break;
            }
            // Stop sends the service's stop action; the item counts as handled even without a
            // service.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
        }
        if (z) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sets up the screen in a fixed order: controls stub and button listeners, the RecyclerView
     * and its layout manager, state restored from the bundle, auto-play from the intent, then the
     * playlist source, the ad, rotation and colours.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean z = false;
        setToolbarTitle(R.string.Audio51663_activity_title);
        // The music controls are inflated from a ViewStub; if inflation gives no view the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        // recyclerView is used without null checks in later methods, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // Restores dialog and title state. z becomes true when the info dialog was showing or a
        // fetch was pending, which later drops the cache maximum age to 0.
        if (bundle != null) {
            z = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = z;
            this.lastTrackHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                z = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // repeat the auto-play.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // is awaited; the expandable flag is recomputed only without saved state, and progress
        // shows if an expansion is running.
        if (Audio51663_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio51663_track_types, R.array.Audio51663_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio51663_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            // Otherwise an expandable playlist is loaded from the saved file with a maximum age of
            // 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while track info is being restored;
            // a fixed playlist is built directly from the four resource arrays with the stored
            // modes and shown at once.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio51663_track_types, R.array.Audio51663_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long j = (this.showingTrackInfo || z) ? 0 : 86400000;
                loadPlaylistFromCache(j);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio51663/playlist_413469_341420_51663";
                builder = builder.withResources(this, R.array.Audio51663_track_files, R.array.Audio51663_track_titles, R.array.Audio51663_track_descriptions, R.array.Audio51663_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is kept in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Inflated track-info dialog view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoDialogView;
    /**
     * Texts shown by the track-info dialog, filled by showTrackInfo and saved and restored across
     * recreation; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable across
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackHtml and saved in state; volatile, so a write on one thread is visible
     * to reads on others.
     */
    volatile String lastTrackHtml;

    /**
     * Creates managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown
     * while info is fetched. Closing dialog 2 by its button or by cancelling clears
     * showingTrackInfo.
     */
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoDialogView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio51663.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio51663.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch task, forgets the item and
                // removes the dialog so it is built afresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Fills or starts work for a managed dialog each time it is shown. For 2, the artist, album,
     * year, stream and description sections (heading, divider line and text) are shown only when
     * their text is non-empty, and a missing title shows track_has_no_title; for 3, the fetch for
     * pendingTrackInfoItem begins.
     */
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        View view;
        TextView textView;
        switch (i) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoDialogView != null) {
                    TextView textView2 = (TextView) this.trackInfoDialogView.findViewById(R.id.title_text);
                    if (textView2 != null) {
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            textView2.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView2.setText(this.trackInfoTitle);
                        }
                    }
                    view = this.trackInfoDialogView.findViewById(R.id.artist_heading);
                    View findViewById = this.trackInfoDialogView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoDialogView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    view = this.trackInfoDialogView.findViewById(R.id.album_heading);
                    View findViewById2 = this.trackInfoDialogView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoDialogView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById3 = this.trackInfoDialogView.findViewById(R.id.year_heading);
                    View findViewById4 = this.trackInfoDialogView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoDialogView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.GONE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.VISIBLE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    findViewById3 = this.trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    findViewById4 = this.trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.GONE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.VISIBLE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    findViewById3 = this.trackInfoDialogView.findViewById(R.id.description_heading);
                    findViewById4 = this.trackInfoDialogView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoDialogView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.GONE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout pass,
                            // restoring the saved scroll offset.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio51663.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Chooses the fetch: live streams use StreamInfoTask only when isNewTrackHtml accepts
            // the uri and otherwise show the dialog with no stream data; asset items open an
            // AssetFileDescriptor for AssetInfoTask; any other item goes to StreamMetadataTask on
            // the uri.
            case 3:
                if (this.pendingTrackInfoItem != null) {
                    AudioItem audioItem = this.pendingTrackInfoItem;
                    if (audioItem.type.isLive()) {
                        if (isNewTrackHtml(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;
                            Audio51663StreamInfoCallback streamInfoCallback = new Audio51663StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, LoadResult.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = audioItem;
                    Audio51663TrackInfoReceiver metadataCallback = new Audio51663TrackInfoReceiver(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            // The asset path is the playlist folder joined with the uri, so folder
                            // "tracks" and uri "a.mp3" give "tracks/a.mp3"; a missing or empty
                            // folder leaves the uri alone.
                            String str = audioItem.uri;
                            String str2 = playlist != null ? playlist.folder : null;
                            if (str2 != null && !"".equals(str2)) {
                                str = str2 + "/" + str;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened abandons the fetch and posts the
                            // fallback runnable for the item to the main handler.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio51663TrackInfoFallback(this, audioItem));
                                return;
                            }
                            return;
                        }
                    }
                    StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataCallback);
                    this.trackInfoTask = streamMetadataTask;
                    streamMetadataTask.execute(new String[]{audioItem.uri});
                    return;
                } else if (this.mainHandler != null) {
                    // With no pending item the error runnable is posted instead.
                    this.mainHandler.post(new Audio51663TrackInfoError(this));
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Saves the list position and playlist state whenever the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingConfiguration = false;
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer before the
     * activity is torn down.
     */
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Writes the state onCreate reads back, under the same keys, so key names on both sides must
     * stay in step. The info dialog's scroll position is measured and written only while that
     * dialog is showing.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastTrackHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoDialogView != null) {
            View findViewById = this.trackInfoDialogView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Dispatches context-menu picks: the group id chooses the action and the item id carries the
     * track index, as added in onCreateTrackContextMenu. Ringtone, notification and alarm (groups
     * 1 to 3) go through write-settings access first when the app lacks it, then storage
     * permission.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        ensureWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        ensureWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        ensureWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Share builds the item's text with formatNowPlayingText, using the app name in the
            // listening_to format when that text is empty, and shows a toast instead when the item
            // or playlist is missing.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String formatNowPlayingText = formatNowPlayingText(item);
                            if (formatNowPlayingText.length() == 0) {
                                formatNowPlayingText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", formatNowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Track info: storing the item and showing dialog 3 makes onPrepareDialog start the
            // fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLive();
                        this.pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play, for downloadable non-live items: a PendingIntent for
            // AudioService's PLAY action carries the track index, playlist id, manager prefix,
            // title and a nested PendingIntent that reloads the saved playlist file. Request codes
            // come from IdGenerator.next(), and PendingIntents with different request codes are
            // kept apart by the system. The bound cache service gets it directly; otherwise a
            // DOWNLOAD intent with AUTOPLAY true carries it.
            case 11:
                boolean z2 = false;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            z2 = true;
                        }
                        if (z2) {
                            int next = IdGenerator.next();
                            Playlist queue = this.playlist;
                            String str = audioItem.title;
                            Intent intent2 = new Intent("com.evriren.bestapp.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                intent2.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", queue.id);
                            }
                            intent2.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX", Audio51663_PlaylistManager.getActionPrefix());
                            if (str != null && !str.isEmpty()) {
                                intent2.putExtra("com.evriren.bestapp.extra.TITLE", str);
                            }
                            intent2.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), Audio51663_PlaylistManager.createLoadIntent(this, "Audio51663_playlist.json"), 0));
                            PendingIntent service = PendingIntent.getService(this, next, intent2, 0);
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent intent3 = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                                intent3.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                intent3.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", service);
                                startService(intent3);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            // Download only, for the same kind of item; without the bound cache service a DOWNLOAD
            // intent with AUTOPLAY false is used.
            case 12:
                boolean z3 = false;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            z3 = true;
                        }
                        if (z3) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                Intent intent4 = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                                intent4.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                                startService(intent4);
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop (groups 16 and 17) act only when the service holds this playlist and
            // the item is its current track, so a menu on another row does not pause the playing
            // one.
            case 16:
                if (!(this.audioService == null || this.playlist == null)) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 17:
                if (!(this.audioService == null || this.playlist == null)) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            // Restart from the beginning: the current track seeks to 0 and its cached progress is
            // reset, while another row only has its cached progress reset, which needs the cache
            // service. The list is redrawn when anything changed.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound cache service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent5 = new Intent("com.evriren.bestapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                            startService(intent5);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Binds the player with a START intent unless already bound or binding, registers the three
     * local receivers, each null check preventing a second registration, then redraws the controls
     * from whatever service reference exists.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters and nulls the receivers so onStart
     * registers them again, drops cached views, and ends the refresh progress.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio51663_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react: ads resume, an EXPANDED status expands again and a SAVED
     * status reloads the file with a one-day maximum age; other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio51663_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000);
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * ensureWriteSettingsPermission; if writing is now allowed and a request is pending the
     * storage-permission step continues, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or index 0 without a playlist; pause and stop send the service's actions.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service when it is playing this playlist; otherwise
                // they only move the local cursor and redraw the list, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast; the
                // repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    /**
     * Plays the tapped row; negative positions such as -1 are ignored.
     */
    @Override
    public void onTrackClick(int i) {
        if (i >= 0) {
            playTrackAt(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu with group ids that onContextItemSelected dispatches on and
     * the track index as item id. Info appears only when the item exists, the ringtone entry also
     * needs telephony, and an invalid index gives no entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission; when the first result is 0
     * (granted) the stored track becomes ringtone type 1, 2 or 4. The pending state is cleared
     * whatever the outcome, denial included.
     */
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch colour other than -1 becomes the controls bar background; the second colour goes to
     * applyThemeColors, where -1 means derive the accent from the theme.
     */
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(i2);
    }

    /**
     * Background pass that reconciles cache states with the playlist: each track's cache entry is
     * checked against the files on disk, queued items may start downloading, and when the service
     * plays this playlist the current track's state follows the player. activity must be set
     * before execute; the result says whether any state changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio51663 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // changed is true when the service holds this playlist, and only then is its
                // current item used for matching; otherwise a placeholder from AudioItem.empty()
                // is compared.
                if (activity.audioService != null) {
                    boolean changed = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = changed ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int track = 0; track < numTracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String link = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(link)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(link);
                                // Pinned entries are marked not downloaded when the cache is
                                // unavailable or their file is gone; unpinned DOWNLOADED entries
                                // are confirmed when the file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(link, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(link, true);
                                    } else {
                                        activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry starts downloading when auto-download is enabled
                                // and the item is downloadable and not live; a PLAYING or
                                // STREAMING entry that is not the service's current track is set
                                // to STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!changed || !currentTrack)) {
                                    activity.audioCacheService.setStatus(link, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves it as it is.
                            if (changed && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(link, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(link, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(link, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run and play states are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (PlaylistCacheTask.this.isCancelled() || !result) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results. For loads and expansions, samePlaylist is computed
     * before the swap: true when the service has no playlist or one matching the old local list,
     * false without a service. The new playlist then takes the stored shuffle and repeat modes, is
     * synced to the service and shown, and a same-playlist service gets the new instance directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio51663.this.playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio51663_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio51663.this.playlist = loadedPlaylist;
                    Audio51663.this.playlist.repeatMode = repeatMode;
                    Audio51663.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio51663.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back right away; an expanded one is not, since
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        Audio51663.this.audioService.setPlaylist(Audio51663.this.playlist);
                        Audio51663.this.audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    // If the service is paused on this playlist the blink restarts, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding from resources.
                expandPlaylist();
            } else if ("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio51663.this.playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio51663_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio51663.this.playlist = expandedPlaylist;
                    Audio51663.this.playlist.repeatMode = repeatMode;
                    Audio51663.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio51663.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        Audio51663.this.audioService.setPlaylist(Audio51663.this.playlist);
                        Audio51663.this.audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not an expanded playlist was available.
                hideRefreshMenu();
            } else if ("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evriren.bestapp.Audio51663.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status string with
                // no matching constant; only ERROR_EXPANDING has an effect, ending the refresh
                // progress.
                String status = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action) && !"com.evriren.bestapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this
     * screen's playlist; broadcasts arriving at any other time are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState constant, since valueOf rejects
                    // anything else.
                    String stateValue = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                    intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        // Preparing shows the new title, the pause button and a zeroed position;
                        // Stopped zeroes the position, shows play and blanks the title unless it
                        // already reads no_track; Playing does a full refresh; Paused shows play
                        // and starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            hideTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            hideTitleBlink();
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            refreshPlayerControls();
                            updatePlayPauseVisibility(true);
                            hideTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change, including states not handled
                    // above.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates move the seek bar and label, using 0 when the extra is
                        // missing.
                        int seekPosition = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while the player is stopped and the title
                    // shows something other than no_track, the title is blanked instead, matching
                    // the Stopped handling.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitleText(nowPlaying);
                } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text.
                    String stringExtra = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitleText(stringExtra);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
}
