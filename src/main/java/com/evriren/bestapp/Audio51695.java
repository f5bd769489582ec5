/*
 * Runs the screen for one audio playlist: it obtains the playlist from track resources or a saved
 * file, lists it in a RecyclerView, and drives a bound AudioService by setting its playlist and
 * sending play, pause, stop, next and previous intents. Playback state comes back as local
 * broadcasts that AudioServiceReceiver turns into seek bar, time, title and button updates, while
 * PlaylistManagerReceiver adopts playlists that Audio51695_PlaylistManager has loaded or expanded
 * through its static shared slot. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the local and the service playlist. The track context menu offers track info,
 * sharing and setting a track as a ringtone, notification or alarm sound, with the permission
 * steps chained through pendingRequestCode and pendingRingtoneType. The service binding and all
 * three receivers are set up in onStart and released in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's track click and
 * context menu listener, so PlaylistAdapter calls back into onTrackClick and
 * onCreateTrackContextMenu with row positions that index straight into the playlist.
 */
public class Audio51695 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, looked up once in onCreate and used to build the fallback share
     * text when an item yields no description.
     */
    int appNameId = -1;

    /**
     * Fills the track info fields from a stream lookup result, or from LoadResult.empty() when
     * onPrepareDialog skips the lookup, then opens the info dialog on the main thread. Example: a
     * result whose song title is "Song A" gives a dialog title of the item title, two line
     * separators, then "Song A"; an empty song title leaves the item title alone. Artist, album
     * and year are blanked because a stream result carries none of them.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clearing these before posting means a later cancel of the progress dialog finds no task
        // and does nothing.
        trackInfoTask = null;
        gettingTrackInfo = null;
        // The work is posted to handler, which was created on the main thread, so the dialog calls
        // run there whatever thread delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog and drops its saved state, so the next info
                    // request rebuilds it through onCreateDialog.
                    removeDialog(3);
                    String shoutcast;
                    // The comparison with LoadResult.empty() is by reference. A null result
                    // and that object both give the title-only view.
                    if (result != null && result != LoadResult.empty()) {
                        // Compose the title and the stream status from the download result.
                        String newline = System.getProperty("line.separator");
                        // getSongTitle is used without a null check, so a non-empty result must
                        // supply a non-null title.
                        String resultDescription = result.getSongTitle();
                        trackInfoTitle = (resultDescription.length() > 0) ? item.title + newline + newline + resultDescription : item.title;
                        // Any non-zero status reads as online.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        // Each status line comes from a formatted string resource; the current and
                        // unique listener counts share one line, and every line but the last ends
                        // with the platform line separator.
                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // If the download result was empty, just show the track title.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // In the fallback case the shoutcast text is empty, which makes
                    // onPrepareDialog hide that section together with its heading and divider.
                    trackInfoShoutcast = shoutcast;
                    // A stream result carries no artist, album or year, so these are cleared and
                    // their sections hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll so a new description starts at the top; onPrepareDialog
                    // posts a scrollTo with this value after setting the text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; showingTrackInfo must already be true,
                    // because onPrepareDialog fills the view only when it is.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when location is non-null and differs from lastBadHtml; onPrepareDialog uses it to skip
     * the stream lookup for the one location stored there. While lastBadHtml is null every
     * non-null location counts as new, and a null location never does.
     */
    private boolean isNewHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Builds the share text for one item: the title, then in parentheses whichever of album,
     * artist and year are non-empty, joined by commas, and for a remote item its uri after a
     * space. Example: title "T", artist "A", year "Y" and no album give "T (A, Y)". An item with
     * no title falls back to its uri alone, and a null item or one with neither gives an empty
     * string so callers can substitute their own text.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one extra field exists, so a bare
                // title never ends in an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    // Album leads when present; otherwise the list starts with artist, then year,
                    // so a comma is never placed before the first field.
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                msg = title;
                // A remote item has its uri appended so the shared text carries the location of
                // the stream or file.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                // Untitled items fall back to the uri with no remote check, so a local untitled
                // item still shares its path.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        // Wraps the text in the listening_to format; an empty text stays empty so callers can test
        // length() == 0 and pick a fallback.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Always returns "audio_event", the lower-cased activity type with a fixed suffix.
     */
    private static String getEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * From API 23 the right to change system settings must be granted by the user and is read with
     * Settings.System.canWrite; earlier versions report true. A false result routes the ringtone
     * flow through requestSettingsPermission before the storage step.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Storage step of the ringtone flow. Stores the request code (1 ringtone, 2 notification, 3
     * alarm) and the playlist position in pendingRequestCode and pendingRingtoneType so the result
     * callbacks can resume. If writing to external storage is already granted the service starts
     * at once; otherwise the permission is requested, after a rationale dialog when the platform
     * says one should be shown.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = itemIndex;
        // A value other than 0, PackageManager.PERMISSION_GRANTED, means the permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request reuses the stored code so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type and read the position from pendingRingtoneType.
                                        ActivityCompat.requestPermissions(Audio51695.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears both pending values so a later
                                        // onActivityResult or permission result cannot resume this
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog without a button counts as
                                // declining.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the same mapping
            // onRequestPermissionsResult uses; getRingtoneTypeName accepts only those three types.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, 1);
                    break;
                case 2:
                    startSetRingtone(itemIndex, 2);
                    break;
                case 3:
                    startSetRingtone(itemIndex, 4);
                    break;
            }
            // The request is finished, so both pending values go back to -1, the marker
            // onActivityResult tests for.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Validates the chosen item and hands the work to SetRingtoneService with the item, the
     * playlist folder and the ringtone type. Each failed check shows a toast and stops: no mounted
     * external storage, no playlist, an invalid position, a live stream, or a ringtone request on
     * a device without telephony.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, read-only
        // included, is refused with the type name in the message.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and ends at the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // Live items are refused, naming the requested type in the message.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; only that type is refused when isPhone reports no
                    // telephony, while notification and alarm sounds are still allowed.
                    if (!isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR
                    // actions while the screen is started.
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps type 4 to the alarm sound name, 1 to ringtone and 2 to notification sound. Any other
     * value throws IllegalArgumentException, so callers must pass one of these three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Settings step of the ringtone flow, used when canWriteSettings is false: stores the pending
     * request and, on OK, opens the system screen where the user can allow this app to modify
     * settings. That screen returns through onActivityResult with request code 50, which rechecks
     * canWriteSettings and continues with ensureStoragePermission.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The MANAGE_WRITE_SETTINGS screen takes a package URI naming the
                                // app whose grant it shows.
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package in this URI must be this app's own, or the screen
                                // would manage a different app's grant.
                                settingsIntent.setData(Uri.parse("package:com.evriren.bestapp"));
                                // Request code 50 is the value onActivityResult matches to resume
                                // the flow.
                                startActivityForResult(settingsIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog; one listener serves both buttons and tells them apart by the
     * which argument, while cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True unless the telephony service reports type 0, TelephonyManager.PHONE_TYPE_NONE. A
     * missing TelephonyManager also counts as a phone, so the ringtone entry stays offered then.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * True while the track info dialog is meant to be open; saved across recreation and cleared by
     * the dialog's OK and cancel handlers. A restored true value makes onCreate load the playlist
     * file with an age limit of 0.
     */
    boolean showingTrackInfo = false;
    /**
     * Whether the track resources need expanding through Audio51695_PlaylistManager; when true the
     * playlist arrives by broadcast, the refresh action is offered and the playlist is saved in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Visibility the next blink tick applies; flipped on every tick.
     */
    private boolean titleBlinkVisible = false;
    private int displayRotationValue = -1;
    /**
     * Vertical scroll of the info dialog, saved with the instance state and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the info dialog's text so it survives recreation through
     * onSaveInstanceState; onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position and
     * playback state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity", 0);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist. Broadcast handling and most UI updates depend on it, since the service may hold a
     * different playlist.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blinking and leaves the time visible.
     */
    void stopTitleBlink() {
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51695_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Switches for the share action button and the four context menu entries, all on by default;
     * the menu entries are checked both when the menu is built and when an entry is chosen.
     */
    private boolean shareButtonEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is saved. Enum.valueOf returns a
     * constant or throws, so mode is null here only when prefs is null, and a stored name that
     * matches no constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * the fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Shows pause and hides play only when play is true and the service is on this playlist; in
     * every other case play shows and pause hides, so one of the two is visible at a time. Both
     * buttons are found on first use and cached.
     */
    private void updatePlayControls(boolean play) {
        boolean working = false;
        if (play && isServiceOnThisPlaylist()) {
            working = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (working) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (working) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks Audio51695_PlaylistManager to write the playlist to Audio51695_playlist.json. The
     * playlist travels through the manager's static shared slot, not the intent, so it is set
     * before startService; the outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51695.PlaylistManager.action.SAVE", null, this, Audio51695_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51695_playlist.json");
        Audio51695_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * After the base class's delayed-load step, loads the banner into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives palette colors for the toolbar; a color of -1 leaves the control strip's background
     * as it was. The accent is passed on unchanged, and applyThemeColors falls back to the toolbar
     * theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground dereferences it without a check.
         */
        Audio51695 owner;

        /**
         * Runs on the main thread and redraws the whole list only when the background pass changed
         * at least one entry and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing here never meets null.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each playlist item's cache entry with the files on disk and with the service,
         * returning whether anything changed. Pinned entries whose file is missing are marked not
         * downloaded; DOWNLOADED entries are re-marked downloaded when the file exists and reset
         * to NONE when it does not. With a service it also starts queued downloads when
         * auto-download is on, marks out-of-date PLAYING or STREAMING entries STOPPED, and writes
         * the current item's live state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            int i;
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When CacheSettings.isCacheAvailable is false no file is looked at, so every file
                // check below reads as missing.
                boolean wifiOnlyDownload = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int n;
                if (owner.audioService != null) {
                    boolean onThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Off this playlist currentItem is AudioItem.empty(); every later use of
                    // isCurrent is paired with onThisPlaylist, so its value matters only on this
                    // playlist.
                    AudioItem currentItem = onThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    n = owner.playlist.size();
                    // isCancelled is tested per item so the cancel(true) from onStop ends the pass
                    // early.
                    for (i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Pinned entry: a present file needs no change, a missing one is
                                // marked not downloaded.
                                if (cacheItem.pinned) {
                                    boolean flag = false;
                                    if (wifiOnlyDownload) {
                                        flag = Audio51695.isFileCached(owner, cacheItem.fileName);
                                    }
                                    if (!flag) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean flag = false;
                                    if (wifiOnlyDownload) {
                                        flag = Audio51695.isFileCached(owner, cacheItem.fileName);
                                    }
                                    if (flag) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item on this playlist is out of date and becomes
                                    // STOPPED.
                                    if (!onThisPlaylist || !isCurrent) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves its entry alone and moves on
                            // to the next item.
                            if (onThisPlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService = owner.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = owner.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = owner.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: nothing is downloaded and no
                    // playback state is written. Unchanged pinned entries and entries in other
                    // states skip the changed flag through continue.
                    n = owner.playlist.size();
                    for (i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean flag = false;
                                    if (wifiOnlyDownload) {
                                        flag = Audio51695.isFileCached(owner, cacheItem.fileName);
                                    }
                                    if (!flag) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean flag = false;
                                    if (wifiOnlyDownload) {
                                        flag = Audio51695.isFileCached(owner, cacheItem.fileName);
                                    }
                                    if (flag) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes an Object to onPostExecute, which casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private LocalBroadcastManager broadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection for AudioCacheService; on connect it keeps the service taken from the binder,
     * marks it bound, then calls setCurrentItem and loadAndMerge with their file names in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio51695_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private boolean cacheBound;
    /**
     * Null until the cache connection completes; every caller checks it, and the download and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    ///////////////////////////////////////////////////////////////////////////

    private Playlist playlist;

    ///////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's outcome broadcasts. LOADED and EXPANDED both adopt the
         * playlist from the manager's shared slot, apply the stored repeat and shuffle modes, sync
         * it into the service and refresh the list and icons; LOADED also saves it and refreshes
         * the player. NOT_LOADED starts an expansion from the track resources, and an ERROR status
         * of ERROR_EXPANDING hides the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service playlist is compared before the swap, while this.playlist still
                // holds the old one; no service, or a different non-null playlist in it, clears
                // keepPlaying.
                boolean keepPlaying = true;
                if (Audio51695.this.audioService == null) {
                    keepPlaying = false;
                } else {
                    Playlist servicePlaylist = Audio51695.this.audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(Audio51695.this.playlist)) {
                        keepPlaying = false;
                    }
                }
                // Modes come from preferences, so the user's stored choice overrides whatever the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio51695.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51695.this.getShuffleMode();
                // The manager hands the playlist over through a static slot rather than the
                // intent; null means there is nothing to adopt and the broadcast changes nothing.
                Playlist loadedPlaylist = Audio51695_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Audio51695.this.playlist = loadedPlaylist;
                    Audio51695.this.playlist.repeatMode = repeatMode;
                    Audio51695.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshPlaylistAdapter so a pending autoplay
                    // there compares against the service's updated playlist.
                    Audio51695.this.syncServicePlaylist(Audio51695.this.playlist);
                    Audio51695.this.refreshPlaylistAdapter();
                    Audio51695.this.updateShuffleIcon(Audio51695.this.getShuffleMode());
                    Audio51695.this.updateRepeatIcon(Audio51695.this.getRepeatMode());
                    // The adopted playlist, with the current modes, is written straight back to
                    // the file.
                    Audio51695.this.savePlaylist();
                    if (keepPlaying) {
                        // startIndex is reset to 0 whenever the service's playlist is replaced, as
                        // everywhere in this class.
                        Audio51695.this.audioService.setPlaylist(Audio51695.this.playlist);
                        Audio51695.this.audioService.startIndex = 0;
                    }
                    Audio51695.this.updatePlayerUi();
                    // The time label blinks while paused, so a paused service on this playlist
                    // blinks it here too.
                    if (Audio51695.this.audioService != null && Audio51695.this.isServiceOnThisPlaylist()
                            && Audio51695.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                            && Audio51695.this.titleBlinker != null) {
                        Audio51695.this.titleBlinker.start();
                    }
                }
            } else if ("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was used, so the playlist is rebuilt from resources; the result
                // comes back later as PLAYLIST_EXPANDED.
                Audio51695.this.expandPlaylist();
            } else if ("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying = true;
                if (Audio51695.this.audioService == null) {
                    keepPlaying = false;
                } else {
                    Playlist servicePlaylist = Audio51695.this.audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(Audio51695.this.playlist)) {
                        keepPlaying = false;
                    }
                }
                Playlist.RepeatMode repeatMode = Audio51695.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51695.this.getShuffleMode();
                Playlist loadedPlaylist = Audio51695_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Audio51695.this.playlist = loadedPlaylist;
                    Audio51695.this.playlist.repeatMode = repeatMode;
                    Audio51695.this.playlist.shuffleMode = shuffleMode;
                    Audio51695.this.syncServicePlaylist(Audio51695.this.playlist);
                    Audio51695.this.refreshPlaylistAdapter();
                    Audio51695.this.updateShuffleIcon(Audio51695.this.getShuffleMode());
                    Audio51695.this.updateRepeatIcon(Audio51695.this.getRepeatMode());
                    if (keepPlaying) {
                        Audio51695.this.audioService.setPlaylist(Audio51695.this.playlist);
                        Audio51695.this.audioService.startIndex = 0;
                    }
                }
                // Runs even when the shared slot was empty, so the spinner is always taken down
                // once an expansion reports back.
                Audio51695.this.hideRefreshProgress();
            } else if ("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws if it matches no
                // constant.
                String extra = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio51695.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    ///////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evriren.bestapp.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Mirrors the playback service in the control strip. Every broadcast is dropped unless the
     * service is on this playlist, so playback of a different playlist never moves this screen's
     * seek bar, times or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio51695.this.isServiceOnThisPlaylist()) {
                if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra is a PlaybackState name; a missing or unknown name makes
                    // valueOf throw.
                    String state = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                    intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track starts from 0:00, and the time stays steady.
                        case Preparing:
                            if (Audio51695.this.audioService != null) {
                                Audio51695.this.setTrackTitle(Audio51695.this.audioService.getNowPlayingText());
                            }
                            Audio51695.this.updatePlayControls(true);
                            Audio51695.this.stopTitleBlink();
                            if (Audio51695.this.seekBar != null) {
                                Audio51695.this.seekBar.setProgress(0);
                            }
                            Audio51695.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // On stop the title is cleared unless it already reads no_track, which
                            // is then kept.
                            Audio51695.this.resetPosition();
                            Audio51695.this.updatePlayControls(false);
                            Audio51695.this.stopTitleBlink();
                            if (Audio51695.this.statusText != null) {
                                if (!Audio51695.this.statusText.equals(Audio51695.this.getString(R.string.no_track))) {
                                    Audio51695.this.setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            // Playing re-reads duration, position and title from the service and
                            // starts the once-a-second progress updater.
                            Audio51695.this.updatePlayerUi();
                            Audio51695.this.updatePlayControls(true);
                            Audio51695.this.stopTitleBlink();
                            break;
                        // Paused blinks the time.
                        case Paused:
                            Audio51695.this.updatePlayControls(false);
                            if (Audio51695.this.titleBlinker != null) {
                                Audio51695.this.titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the whole list so the row indicators follow it;
                    // recyclerView is set in onCreate and used here without a check.
                    RecyclerView.Adapter adapter = Audio51695.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio51695.this.seekBar != null) {
                        // The position is in the seek bar's units, whose maximum updatePlayerUi
                        // sets from getDuration; a missing extra reads as 0.
                        int position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                        Audio51695.this.seekBar.setProgress(position);
                        Audio51695.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped a non-empty text
                    // becomes an empty title, except when the title is null or reads no_track, in
                    // which case the text is shown.
                    String msg = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                    if (msg == null || msg.length() == 0) {
                        msg = Audio51695.this.getString(R.string.no_track);
                    } else if (Audio51695.this.audioService != null && Audio51695.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio51695.this.statusText != null && !Audio51695.this.statusText.equals(Audio51695.this.getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                    Audio51695.this.setTrackTitle(msg);
                } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a missing message leaves the title
                    // unchanged.
                    String error = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio51695.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    ///////////////////////////////////////////////////////////////////////////

    private CacheSyncTask cacheSyncTask;
    // Toggles the current time display on every tick.
    BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are skipped until setCurrentTime has found the time view.
            if (Audio51695.this.currentTimeText != null) {
                if (Audio51695.this.titleBlinkVisible) {
                    Audio51695.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio51695.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio51695.this.titleBlinkVisible = !Audio51695.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Context menu group ids for the playback and cache actions handled in onContextItemSelected;
     * group 14 is handled together with PLAY_GROUP_ID.
     */
    private static final int PLAY_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int CACHE_DELETE_GROUP_ID = 19;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu shows
     * it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only if neither is set, and onStop unbinds if either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Autoplay requests: autoPlayTrack holds an index from the launching intent, -1 for none, and
     * autoPlayPending asks for track 0. Whichever of the adapter refresh and the service
     * connection runs with both playlist and service present starts playback and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * One Toast is kept and its text replaced, so each new message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Polls the service position while it plays and updates the seek bar and time. It reposts
     * itself after 1000 ms only while isPlaying is true, so the chain ends on pause or stop and
     * updatePlayerUi starts it again. A position of -1 sets the bar to -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio51695.this.audioService != null) {
                if (Audio51695.this.seekBar != null) {
                    int progress = Audio51695.this.audioService.getPosition();
                    if (progress != -1) {
                        Audio51695.this.seekBar.setProgress(progress);
                        Audio51695.this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        Audio51695.this.seekBar.setProgress(progress);
                        Audio51695.this.setCurrentTime("0:00");
                    }
                    if (Audio51695.this.audioService.isPlaying()) {
                        Audio51695.this.seekBar.postDelayed(Audio51695.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ignores null or empty messages; otherwise sets the shared toast's text and shows it,
     * creating the toast on first use.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * one, then scrolls to the row stored by savePlaybackState. With a service bound it also runs
     * a pending autoplay, which starts only when the service is stopped, or paused on another
     * playlist, so playback already under way on this playlist is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio51695);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int listIndex = 0;
            // getPreferences(0) is this activity's private file, the same one savePlaybackState
            // writes listIndex to.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean onThisPlaylist;
                // An explicit track wins over the generic request; both flags are cleared whether
                // or not playback started.
                if (this.autoPlayTrack >= 0) {
                    onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !onThisPlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !onThisPlaylist)) {
                        playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Colors the control strip. The accent is the given swatch, or the toolbar theme's foreground
     * color when it is -1; the tint for the shuffle and repeat indicators is the theme's secondary
     * color derived from the accent, or the accent itself when no toolbar theme resolves. Play,
     * pause, prev, next and the time and title texts take the accent.
     */
    private void applyThemeColors(int swatch500) {
        // -1 means no swatch was supplied; if the toolbar theme does not resolve either, the
        // previous accentColor stays.
        if (swatch500 == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int swatch200 = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.accentColor = swatch200;
            }
        } else {
            this.accentColor = swatch500;
        }
        this.tintColor = this.accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), this.accentColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the tint color and SHUFFLE keeps the current drawable
     * in the accent color, so the accent marks an active mode; any other mode falls back to the
     * tinted icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is shuffled when SHUFFLE is chosen. The service's playlist is shuffled as
     * well unless hasSameOrder reports it equal to ours. The mode is saved with commit, which
     * writes before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders; going back to SEQUENTIAL changes the mode and
            // keeps the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matches = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
                if (!matches) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon and stores it under
     * REPEAT_MODE, where getRepeatMode reads it next. The toast appears only for a non-empty
     * message, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists
     * refreshItem is null, so the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean z = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            z = true;
        }
        this.progressPending = z;
    }

    /**
     * Collapses the progress view if the item exists and always clears the pending request, so a
     * later menu build shows no spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * An in-flight ringtone request across the settings screen and the permission dialog: the
     * request code, 1 to 3, and the playlist position. -1 in either means no request, and every
     * exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; compared with
     * no_track to decide whether the service's title may replace it, and saved across recreation.
     */
    private String statusText;
    /**
     * The lookup behind the progress dialog, kept so cancelling the dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The item whose info was asked for; onPrepareDialog for dialog 3 starts its lookup, and it is
     * saved so the request survives recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Location for which onPrepareDialog skips the stream lookup and shows title-only info;
     * volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Connection to AudioService. On connect it refreshes the player, resumes the pause blink,
     * reconciles the two playlists and runs any pending autoplay; on disconnect only serviceBound
     * is cleared.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Runs on the main thread once the bind from onStart or playTrackAt completes. The
            // binder hands out the service through serviceReference.
            Audio51695.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio51695.this.serviceBound = true;
            Audio51695.this.updatePlayerUi();
            boolean onThisPlaylist;
            Playlist servicePlaylist;
            if (Audio51695.this.audioService != null && Audio51695.this.isServiceOnThisPlaylist()) {
                AudioService.PlaybackState playbackState = Audio51695.this.audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused && Audio51695.this.titleBlinker != null) {
                    Audio51695.this.titleBlinker.start();
                }
            }
            if (Audio51695.this.playlist != null && Audio51695.this.audioService != null) {
                servicePlaylist = Audio51695.this.audioService.getPlaylist();
                // An empty service receives this playlist with autostart off; a service already
                // holding the same playlist is adopted instead, so activity, adapter and service
                // share one object with its index and state. A service holding a different
                // playlist is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio51695.this.audioService.setPlaylist(Audio51695.this.playlist);
                    Audio51695.this.audioService.startIndex = 0;
                    Audio51695.this.audioService.setAutoStart(false);
                } else {
                    onThisPlaylist = Audio51695.this.playlist.isSamePlaylist(servicePlaylist);
                    if (onThisPlaylist) {
                        Audio51695.this.playlist = servicePlaylist;
                        Audio51695.this.audioService.startIndex = 0;
                        Audio51695.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio51695.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Pending autoplay runs here when the playlist was ready before the service
                // connected.
                if (Audio51695.this.autoPlayTrack >= 0) {
                    Audio51695.this.playTrackAt(Audio51695.this.autoPlayTrack);
                    Audio51695.this.autoPlayTrack = -1;
                    Audio51695.this.autoPlayPending = false;
                } else if (Audio51695.this.autoPlayPending) {
                    Audio51695.this.playTrackAt(0);
                    Audio51695.this.autoPlayPending = false;
                }
            }
            // Icons are redrawn from preferences after any playlist change above.
            Audio51695.this.updateShuffleIcon(Audio51695.this.getShuffleMode());
            Audio51695.this.updateRepeatIcon(Audio51695.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio51695.this.serviceBound = false;
        }
    };
    private AudioService audioService;
    private PlaylistLoader playlistLoader;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Finds the view on first use and caches it; without the view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service's playlist
     * matches this.playlist it is replaced outright; if it differs but is the same playlist, the
     * current index is carried over, taken from the service's playlist or, when that is -1 or
     * holds another item, found in newPlaylist by item and then by uri. A different playlist makes
     * it return untouched. The service's playback state is copied in, and an empty service simply
     * receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not found in newPlaylist stays -1 and fails this check, leaving
                    // newPlaylist's own index in place.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A playlist built with only
     * key, source, modes and id goes into the manager's shared slot, the intent carries the
     * resource ids and file name, and SAVE_AFTER_EXPANDING asks for the result to be written. The
     * outcome comes back as PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evriren.bestapp.Audio51695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51695_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // Key and id match those given to the builder in onCreate.
        expander.key = "Audio51695/playlist_413469_341420_51695";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist localPlaylist = expander.build();
        Audio51695_PlaylistManager.setSharedPlaylist(localPlaylist);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51695_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51695_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51695_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51695_track_types);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51695_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load Audio51695_playlist.json with maxAgeMilliseconds as the age limit;
     * the receiver handles the outcome as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes
     * 86400000, one day, or 0 while an info dialog is being restored.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.evriren.bestapp.Audio51695.PlaylistManager.action.LOAD", null, this, Audio51695_PlaylistManager.class);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51695_playlist.json");
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Re-reads everything in the control strip from the service. Without a service or off this
     * playlist it disables the seek bar and shows 0:00 and no_track; otherwise it sets the bar's
     * range to the track duration, the position, both times and the title, starts the progress
     * updater while playing, and installs a listener that seeks on user drags.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isServiceOnThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);

                    // The service's title is written only when the title view is not cached,
                    // nothing was shown yet, or the title reads no_track, so text set by a
                    // broadcast is otherwise kept.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second position polling; the updater stops reposting when
                    // playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code also fires this callback
                        // and is ignored. The time label follows the drag even if the service has
                        // since switched playlists.
                        if (fromUser && Audio51695.this.audioService != null) {
                            if (Audio51695.this.isServiceOnThisPlaylist()) {
                                Audio51695.this.audioService.seekTo(progress);
                            }
                            Audio51695.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Starts one track: marks it current in the local playlist, gives the playlist to the service
     * with autostart off and sends the play action with the index. Nothing happens when the
     * adapter has no item at that index or no service reference exists. Without a live binding it
     * binds with the same intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", track);

            startService(intent);
            // A null title view makes the next updatePlayerUi write the service's now-playing text
            // even though a title is already shown.
            this.trackTitleText = null;
            if (this.serviceBound) {
                updatePlayerUi();
            } else {
                this.serviceBindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Finds the view on first use and caches it; without the view the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Returns the seek bar and the current time to zero, as the Stopped broadcast requires.
     */
    private void resetPosition() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; any missing piece reads as not cached.
     */
    private static boolean isFileCached(Audio51695 owner, String path) {
        return owner.audioCacheService != null && path != null && path.length() > 0
                && new File(owner.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * The text goes into statusText before the view is touched, so it is kept, compared and saved
     * even when the view is not found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Group ids for the info and download entries; their values must match the cases in
     * onContextItemSelected.
     */
    private static final int SHOW_TRACK_INFO_GROUP_ID = 6;
    private static final int GOTO_CACHEABLE_ITEM_URI_GROUP_ID = 11;
    private static final int DOWNLOAD_CACHEABLE_ITEM_URI_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CACHEABLE_ITEM_URI_GROUP_ID = 13;

    /**
     * Saves the info dialog state, the pending lookup item, the refresh flags and the title for
     * onCreate. The scroll offset is read live from the dialog's scroll view, and only while the
     * dialog shows. Keys must match those read in onCreate, LastBad7Html included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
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
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist: an
     * expandable one is loaded from the saved file and arrives by broadcast, any other is built
     * from the resource arrays and shown at once. If the manager is already loading or expanding,
     * it only sets the refresh flags and waits for that job's broadcast. The services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoredShowingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51695_activity_title);
        // music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View mc = stub.inflate();
            if (mc == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // recycler view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in the layout; several methods use it without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means no app name id has been looked up yet.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was under way, which counts like an open info dialog
            // when the file age limit is chosen below.
            restoredShowingTrackInfo = this.gettingTrackInfo != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects, so updatePlayerUi keeps it
            // unless it reads no_track.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is busy no new load starts; the running job's broadcast delivers the
        // playlist to the receiver registered in onStart.
        if (!Audio51695_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51695_track_types, R.array.Audio51695_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 86400000 ms, one day, and 0 while an info dialog is being
                // restored.
                long maxAgeMillisecs = 86400000L;
                if (this.showingTrackInfo || restoredShowingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylistFile(maxAgeMillisecs);
            } else {
                // Non-expandable tracks are built directly from the four resource arrays, with the
                // stored modes and the same key as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio51695/playlist_413469_341420_51695";
                builder = builder.withResources(this, R.array.Audio51695_track_files, R.array.Audio51695_track_titles, R.array.Audio51695_track_descriptions, R.array.Audio51695_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51695_track_types, R.array.Audio51695_track_files);
                // needRefreshAction follows expandability only on a fresh start; after recreation
                // the restored value stands.
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio51695_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // ad banner
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotationValue = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Binds to AudioService and registers the three local receivers, each only if not already
     * done, then refreshes the player. onStop reverses each step, so the screen follows playback
     * only while started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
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

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evriren.bestapp.Audio51695.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * For expandable playlists, picks up what the manager did while the screen was stopped: an
     * EXPANDED status runs the expansion again, and a SAVED status reloads the file with a one-day
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio51695_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the playback service, unregisters the receivers and drops cached views
     * that are found again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio51695_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Either flag means bindService was called with this connection, so it is unbound and both
        // flags reset for the next onStart.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These cached views are found again by setTrackTitle and updatePlayerUi after the next
        // start.
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any running info lookup, drops the service reference and stops the blink timer
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Request code 50 is the return from the settings screen opened by requestSettingsPermission.
     * If the grant now holds and a request is pending, the flow continues to the storage
     * permission; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and starts the service only when
     * the first result is 0, PERMISSION_GRANTED; an empty result array, as for an interrupted
     * request, counts as denied. Pending values are cleared afterwards in every case, codes passed
     * to the base class included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu, shows share as an always-visible icon when enabled, and keeps the
     * refresh item only when the playlist can be refreshed, replaying a spinner requested before
     * the menu existed. The base class adds its own items last.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set before showRefreshProgress so the pending spinner finds the item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle entries apply the mode without setting handled, so they
     * also reach the base class; repeat entries apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Refresh stores the list position first, then rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service's now-playing title, skipping the no_track text, plus
            // the uri of a remote current item; without a loaded track it describes the playlist's
            // current item. Example: title "X" on a remote item gives the listening_to text for
            // "X", a space and the uri. An empty text falls back to listening_to with the app
            // name.
            case R.id.share: {
                String name = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    name = describeItem(this.playlist.getCurrentItem());
                }
                String extra = name;
                if (name.length() == 0) {
                    extra = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", extra);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Stop goes to the service as an intent; without a service the entry does nothing but
            // still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModes = shuffleModeMenu.getSubMenu();
            if (shuffleModes != null) {
                int shuffleModeId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the on entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeItem = shuffleModes.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModes = repeatModeMenu.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatModes.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll position and the playlist's state and index whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dispatches the control buttons. Play hands the local playlist to the service and starts it
     * at the playlist's current index; prev and next go through the service when it is on this
     * playlist and otherwise only move the local current index. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent playIntent;
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int playIndex = 0;
                        if (this.playlist != null) {
                            playIndex = this.playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", playIndex);
                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                    }
                    return;
                case R.id.prev:
                    if (isServiceOnThisPlaylist()) {
                        playIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (isServiceOnThisPlaylist()) {
                        playIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                default:
                    return;
            }
        }
    }

    /**
     * Writes the first fully visible row, the playback state name and the current index to this
     * activity's preferences; refreshPlaylistAdapter reads listIndex back to restore the scroll.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                // RecyclerView.NO_POSITION
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A tap on a row plays that track; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int track) {
        if (track >= 0) {
            playTrackAt(track);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row: each entry's item id is the row position and its
     * group id the action, read back in onContextItemSelected. The ringtone entry appears only
     * with telephony, and an invalid position gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(SHOW_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneMenuEnabled && isPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Runs the action chosen in the track context menu. Items with id -1 and unknown groups go to
     * the base class; every handled group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        String extra;
        if (item.getItemId() != -1) {
            Intent shareIntent;
            // Context menu entries carry the playlist position as their item id and the action as
            // their group id, as added in onCreateTrackContextMenu. Groups 1 to 4 are ringtone,
            // notification, alarm and share.
            switch (item.getGroupId()) {
                // Info is fetched by opening the progress dialog: onPrepareDialog for dialog 3
                // starts the lookup for gettingTrackInfo, so the field is set before showDialog.
                case SHOW_TRACK_INFO_GROUP_ID:
                    position = item.getItemId();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                            return true;
                        }
                    }
                    return true;
                // Queues a download with autoplay: a PendingIntent wrapping a PLAY intent with
                // this position, the playlist id and title, plus a second PendingIntent that loads
                // the playlist file, goes to the bound cache service or with the DOWNLOAD action.
                case GOTO_CACHEABLE_ITEM_URI_GROUP_ID:
                    position = item.getItemId();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntents with equal intents and request codes are shared.
                            int onClickRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent onClickIntent = new Intent("com.evriren.bestapp.audio.action.PLAY", null, this, AudioService.class);
                            onClickIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
                            onClickIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                onClickIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", playlist.id);
                            }
                            onClickIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX", Audio51695_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                onClickIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio51695_PlaylistManager.createLoadIntent(this, "Audio51695_playlist.json");
                            onClickIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent onDownloadClickIntent = PendingIntent.getService(this, onClickRequestCode, onClickIntent, 0);
                            if (onDownloadClickIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, onDownloadClickIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", onDownloadClickIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case DOWNLOAD_CACHEABLE_ITEM_URI_GROUP_ID:
                    position = item.getItemId();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // The bound cache service is used when available; otherwise the
                            // DOWNLOAD action starts it with autoplay off.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                shareIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                                shareIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                                startService(shareIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case CANCEL_DOWNLOAD_CACHEABLE_ITEM_URI_GROUP_ID:
                    position = item.getItemId();
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Pause and stop act only when the chosen row is the current item of the service's
                // own playlist; other rows are ignored.
                case PAUSE_GROUP_ID:
                    if (this.audioService != null && this.playlist != null) {
                        position = item.getItemId();
                        boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (onThisPlaylist) {
                            onThisPlaylist = this.playlist.isCurrentIndex(position);
                        }
                        if (onThisPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent myIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(myIntent);
                        }

                        return true;
                    }
                    return true;
                case STOP_GROUP_ID:
                    if (this.audioService != null && this.playlist != null) {
                        position = item.getItemId();
                        boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (onThisPlaylist) {
                            onThisPlaylist = this.playlist.isCurrentIndex(position);
                        }
                        if (onThisPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stopIntent);
                        }

                        return true;
                    }
                    return true;
                // Reset seeks to the start when the row is current here, and clears the row's
                // saved progress whenever the cache service is bound; with neither it returns
                // before redrawing.
                case RESET_GROUP_ID:
                    if (this.audioService != null && this.playlist != null) {
                        position = item.getItemId();
                        boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (onThisPlaylist) {
                            onThisPlaylist = this.playlist.isCurrentIndex(position);
                        }
                        if (onThisPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        } else {
                            return true;
                        }

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case CACHE_DELETE_GROUP_ID:
                    if (this.playlist != null) {
                        position = item.getItemId();
                        AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(playlistItem.uri);
                            } else {
                                shareIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", playlistItem.uri);
                                startService(shareIntent);
                            }
                        }
                    }
                    return true;
                // Groups 15 and 14 both play the row.
                case PLAY_GROUP_ID:
                case 14:
                    position = item.getItemId();
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Sound entries check the write-settings grant first, then storage permission;
                // request codes 1, 2 and 3 stand for ringtone, notification and alarm.
                case 1:
                    position = item.getItemId();
                    if (!this.ringtoneMenuEnabled) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                case 2:
                    position = item.getItemId();
                    if (!this.notificationMenuEnabled) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                case 3:
                    position = item.getItemId();
                    if (!this.alarmMenuEnabled) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                        return true;
                    }
                    requestSettingsPermission(3, position);
                    return true;
                // Shares describeItem's text, or listening_to with the app name when it is empty.
                case 4:
                    if (!this.shareMenuEnabled) {
                        return true;
                    }
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(item.getItemId());
                        if (shareItem != null) {
                            extra = describeItem(shareItem);
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            Intent shareIntent2 = new Intent("android.intent.action.SEND");
                            shareIntent2.setType("text/plain");
                            shareIntent2.putExtra("android.intent.extra.TEXT", extra);
                            startActivity(shareIntent2);
                            return true;
                        }
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the two managed dialogs: 2 is the info dialog, whose view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and 3 the indeterminate progress shown while
     * info loads. Cancelling the progress dialog cancels the lookup and removes the dialog so the
     * next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo so recreation does not reopen
                        // the dialog.
                        Audio51695.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio51695.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio51695.this.trackInfoTask != null) {
                            Audio51695.this.trackInfoTask.cancel(true);
                            Audio51695.this.trackInfoTask = null;
                            Audio51695.this.gettingTrackInfo = null;
                            Audio51695.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For dialog 2 it copies the trackInfo fields into the view and
     * hides the heading, line and text of each empty section. For dialog 3 it starts the lookup
     * that fits gettingTrackInfo: live items go to StreamInfoTask unless their location equals
     * lastBadHtml, assets to AssetInfoTask and others to StreamMetadataTask; with no item it posts
     * an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String title;
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The fields are applied only while showingTrackInfo is true; otherwise the view
                // keeps its previous text.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        title = getString(R.string.track_has_no_title);
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title = this.trackInfoTitle;
                        }
                        titleText.setText(title);
                    }
                    // Artist, album, year, shoutcast and description follow one rule: heading,
                    // divider and text show when the text is non-empty, and all three hide
                    // otherwise.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio51695.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                    return;
                }
                return;
            case 3:
                final AudioItem item = this.gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A location equal to lastBadHtml skips the lookup and shows title-only
                        // info through LoadResult.empty().
                        if (isNewHtml(item.uri)) {
                            this.gettingTrackInfo = item;
                            StreamInfoCallback listener = new StreamInfoCallback(this, item);
                            StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, LoadResult.empty());
                        return;
                    }
                    this.gettingTrackInfo = item;
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    // Assets are opened inside the playlist's folder; for example folder "music"
                    // and uri "a.mp3" give "music/a.mp3", while an empty folder uses the uri as
                    // is.
                    if (item.isAsset()) {
                        AssetInfoTask fileTask = new AssetInfoTask(listener);
                        this.trackInfoTask = fileTask;
                        try {
                            String uri = item.uri;
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                uri = folderName + "/" + uri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoShowRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Any other item is read from its location by StreamMetadataTask.
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item, the error runnable removes the progress dialog and shows a toast.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Receives the result of an asset or metadata lookup and fills the dialog fields: title and
     * description from the item, artist, album and year from the result or blank when it is null,
     * and no shoutcast section. It closes the progress dialog before opening dialog 2.
     */
    static final class TrackInfoCallback
        implements TrackInfoListener
    {
        final Audio51695 outer;

        final AudioItem item;

        TrackInfoCallback(Audio51695 audio51695, AudioItem audioitem)
        {
            outer = audio51695;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            outer.stopTitleBlink();
            outer.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Every field is assigned before showDialog(2) runs.
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when there is no item to look up: closes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio51695 outer;

        TrackInfoErrorRunnable(Audio51695 audio51695)
        {
            outer = audio51695;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
