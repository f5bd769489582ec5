/*
 * Shows one playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when the arrays are
 * expandable, requested from the Audio51765_PlaylistManager service. That service answers with
 * local broadcasts that replace the activity's list and hand it to the player.
 * AudioServiceReceiver turns player broadcasts into seek bar, time, title and play/pause updates,
 * while audioConnection lines up the activity's list with the service's list once binding
 * completes. The long-press menu opens a track-info dialog filled by background tasks, sets a
 * track as a ringtone, notification or alarm sound after the write-settings and storage permission
 * steps, shares text, and sends cache actions. onStart binds and registers the receivers; onStop
 * saves, unbinds, unregisters and drops the cached seek bar and title views.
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
 * Serves as the click listener for every control-bar button and as the adapter's track-click and
 * context-menu callback. Most handlers null-check audioService, because it is only assigned in
 * audioConnection.onServiceConnected, after the asynchronous bind started in onStart.
 */
public class Audio51765 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A new instance is installed by syncPlayerUi each time this activity's list is in the
     * service, so user drags are forwarded to the player only in that state.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        SeekBarListener() {
        }

        // Callback on progress changed
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. The programmatic setProgress calls from
            // POSITION_CHANGED, syncPlayerUi and progressUpdater also fire this callback, but with
            // fromUser false, so they never feed back into audioService.seekTo.
            if (fromUser && Audio51765.this.audioService != null) {
                // A drag while another list is playing still moves the thumb and the time label,
                // but nothing is seeked, because the player is busy with a different list.
                if (Audio51765.this.isPlayingThisPlaylist()) {
                    Audio51765.this.audioService.seekTo(progress);
                }
                // The label is formatted from the same progress value the seek bar holds, and that
                // bar's max comes from audioService.getDuration, so label and bar share the
                // player's units.
                Audio51765.this.setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Clears showingTrackInfo when OK is pressed, so onSaveInstanceState stops recording the
     * dialog as open and onPrepareDialog skips refilling it.
     */
    class TrackInfoOkListener implements DialogInterface.OnClickListener {
        TrackInfoOkListener() {
        }

        @Override
        public final void onClick(DialogInterface d, int which) {
            Audio51765.this.showingTrackInfo = false;
        }
    }

    /**
     * Posted through the activity's handler by showTrackInfo, so the dialog swap and the field
     * writes happen on the handler's thread, whichever thread delivered the LoadResult.
     */
    class ShowTrackInfoRunnable implements Runnable {
        private final AudioItem item;
        private final LoadResult result;

        ShowTrackInfoRunnable(AudioItem item, LoadResult result) {
            this.item = item;
            this.result = result;
        }

        @Override
        public final void run() {
            // removeDialog discards the progress dialog rather than hiding it, so the next
            // showDialog for ID_GETTING_TRACK_INFO goes through onCreateDialog again with a fresh
            // cancel listener.
            Audio51765.this.removeDialog(Audio51765.ID_GETTING_TRACK_INFO);
            String lineSep = System.getProperty("line.separator");
            String statusLine;
            // The empty check compares references, so only the very instance returned by
            // LoadResult.empty takes this branch. Here the title is the item title alone and the
            // status text is blank, which onPrepareDialog then hides.
            if (result == null || result == LoadResult.empty()) {
                Audio51765.this.trackInfoTitle = item.title;
                statusLine = "";
            } else {
                String theTitle = item.title;
                String songTitle = result.getSongTitle();
                // The song title goes below the item title after a blank line. For example, item
                // "Radio" with song "Tune" gives "Radio", separator, separator, "Tune". An empty
                // song title leaves just "Radio".
                Audio51765.this.trackInfoTitle = songTitle.length() > 0 ? theTitle + lineSep + lineSep + songTitle : theTitle;
                // Any non-zero status counts as online. Zero selects the offline label.
                boolean isOnline = result.status != 0;
                int currentListeners = result.currentListeners;
                int uniqueListeners = result.uniqueListeners;
                int peakListeners = result.peakListeners;
                int maxCapacity = result.maxListeners;
                int bitrate = result.bitrate;
                String statusLabel = Audio51765.this.getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
                String currentListenersLabel = Audio51765.this.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                String peakListenersLabel = Audio51765.this.getString(R.string.metadata_peak_listeners, peakListeners);
                String maxListenersLabel = Audio51765.this.getString(R.string.metadata_max_listeners, maxCapacity);
                String bitrateLabel = Audio51765.this.getString(R.string.metadata_bitrate, bitrate);
                // Builds five lines in a fixed order, joined by the platform line separator:
                // status, current and unique listeners, peak, maximum, and bitrate. Each label
                // comes from a format string filled with the matching count.
                StringBuilder sb = new StringBuilder();
                sb.append(statusLabel);
                sb.append(lineSep);
                sb.append(currentListenersLabel);
                sb.append(lineSep);
                sb.append(peakListenersLabel);
                sb.append(lineSep);
                sb.append(maxListenersLabel);
                sb.append(lineSep);
                sb.append(bitrateLabel);
                statusLine = sb.toString();
            }
            Audio51765.this.trackInfoShoutcast = statusLine;
            // Artist, album and year are blanked on purpose, so onPrepareDialog hides those three
            // sections and a stream shows only title, status block and description.
            Audio51765.this.trackInfoArtist = "";
            Audio51765.this.trackInfoAlbum = "";
            Audio51765.this.trackInfoYear = "";
            Audio51765.this.trackInfoDescription = item.description;
            // The dialog opens scrolled to the top; onPrepareDialog posts a scroll to this value
            // once the view is laid out.
            Audio51765.this.trackInfoScrollY = 0;
            Audio51765.this.showingTrackInfo = true;
            // Every field above must be set before showDialog, because onPrepareDialog copies them
            // into the views during this call. The flag set just before it also lets
            // onSaveInstanceState keep the dialog across recreation.
            Audio51765.this.showDialog(Audio51765.ID_TRACK_INFO);
            Audio51765.this.isDifferentHtml(item.uri);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five player actions and unregistered in onStop. Each broadcast is
     * dropped unless the service's list is this activity's list, so another list's playback never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read before the playlist check, but nothing happens until that check
            // passes.
            String action = intent.getAction();
            if (!Audio51765.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the paused-state blink and rewinds the bar and label to 0:00
                    // for the new track.
                    case Preparing:
                        if (Audio51765.this.audioService != null) {
                            Audio51765.this.setTrackTitle(Audio51765.this.audioService.getNowPlayingText());
                        }
                        Audio51765.this.updatePlayPauseButtons(true);
                        // A preparing track stops the blinker, but showPause still depends on
                        // isPlayingThisPlaylist inside updatePlayPauseButtons.
                        Audio51765.this.stopBlinking();
                        if (Audio51765.this.seekBar != null) {
                            Audio51765.this.seekBar.setProgress(0);
                        }
                        Audio51765.this.setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again here because onStop sets it to null, and a
                    // Stopped broadcast can arrive before syncPlayerUi has found it again.
                    case Stopped:
                        if (Audio51765.this.seekBar == null) {
                            Audio51765.this.seekBar = (SeekBar) Audio51765.this.findViewById(R.id.seekbar);
                        }
                        if (Audio51765.this.seekBar != null) {
                            Audio51765.this.seekBar.setProgress(0);
                        }
                        Audio51765.this.setCurrentTime("0:00");
                        Audio51765.this.updatePlayPauseButtons(false);
                        Audio51765.this.stopBlinking();
                        // A stopped player blanks the title, unless the title already shows the
                        // no-track text, in which case that text is kept.
                        if (Audio51765.this.statusText != null && !Audio51765.this.statusText.equals(Audio51765.this.getString(R.string.no_track))) {
                            Audio51765.this.setTrackTitle("");
                        }
                        break;
                    // Playing re-runs syncPlayerUi, which reads duration and position from the
                    // service and schedules progressUpdater at one-second intervals.
                    case Playing:
                        Audio51765.this.syncPlayerUi();
                        Audio51765.this.updatePlayPauseButtons(true);
                        Audio51765.this.stopBlinking();
                        break;
                    // A paused player blinks the current-time label. The other states stop it.
                    case Paused:
                        Audio51765.this.updatePlayPauseButtons(false);
                        if (Audio51765.this.blinker != null) {
                            Audio51765.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn, so per-row playing or paused
                // indicators follow the player. recyclerView is assigned in onCreate, before the
                // receiver is registered in onStart.
                RecyclerView.Adapter adapter = Audio51765.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio51765.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    Audio51765.this.seekBar.setProgress(position);
                    Audio51765.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio51765.this.getString(R.string.no_track);
                } else if (Audio51765.this.audioService != null && Audio51765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio51765.this.statusText != null && !Audio51765.this.statusText.equals(Audio51765.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio51765.this.setTrackTitle(text);
            } else if (!"com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                // Show error message
                String errorMessage = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                // Only the ERROR action reaches here, since the condition above excludes
                // TRACK_CHANGED. A missing message leaves the current title unchanged.
                if (errorMessage != null) {
                    Audio51765.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with the player's state, then redraws the list in onPostExecute only when an entry
     * changed. The activity field is read on the worker thread, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio51765 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Every later step reads activity.playlist again, not this local, so a playlist
            // swapped on the main thread during the run is seen part-way through the loop.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so a change made mid-run applies only
                // to the next execution.
                boolean keepCached = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service has this list, the current track is the service's item;
                    // otherwise no item counts as current.
                    boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem cur = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // it between items.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(cur);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry keeps its downloaded mark only while caching is
                                // on and its file still exists. Otherwise the mark is cleared and
                                // the list is flagged for a redraw.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for downloadable, non-live items. Live items are never
                                // queued into a download.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's cache status follows the player even when it has
                            // no cache entry: STREAMING or PLAYING while playing, depending on
                            // isStreaming, and PAUSED while paused. Any other player state skips
                            // to the next item without a change.
                            if (isPlayingThis && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    cacheService = activity.cacheService;
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, playState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // With no bound player, only the pinned and downloaded reconciliation runs.
                    // There is no play-state sync and no auto-download in this branch.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The flag is boxed because the raw AsyncTask passes results as Object. onPostExecute
            // unboxes it.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean modified = (Boolean) object;
            // The redraw is skipped for a cancelled task, and when recyclerView is not yet set.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * list as this activity's list; NOT_LOADED falls back to rebuilding from resources; an ERROR
     * with status ERROR_EXPANDING clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The new list is pushed to the player only when a service is bound and either has no
            // list or has the same list. A service holding a different list keeps it.
            boolean syncPlayer = true;
            if ("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio51765.this.audioService == null || (Audio51765.this.audioService.getPlaylist() != null && !Audio51765.this.audioService.getPlaylist().isSamePlaylist(Audio51765.this.playlist))) {
                    syncPlayer = false;
                }
                // The repeat and shuffle modes are read from preferences before the list is
                // replaced, so the user's saved modes override whatever the loaded list carries.
                Playlist.RepeatMode currentRepeatMode = Audio51765.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio51765.this.getShuffleMode();
                Playlist loadedPlaylist = Audio51765_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio51765.this.playlist = loadedPlaylist;
                    Audio51765.this.playlist.repeatMode = currentRepeatMode;
                    Audio51765.this.playlist.shuffleMode = currentShuffleMode;
                    // inlineExpandMatch runs before refreshList, so the current index already
                    // points at the track the service is playing when the adapter redraws.
                    Audio51765.this.inlineExpandMatch(Audio51765.this.playlist);
                    Audio51765.this.refreshList();
                    Audio51765.this.updateShuffleIcon(Audio51765.this.getShuffleMode());
                    Audio51765.this.updateRepeatIcon(Audio51765.this.getRepeatMode());
                    // Saves the just-loaded list back through the manager, which refreshes the
                    // stored file with the modes applied above.
                    Audio51765.this.savePlaylist();
                    // syncPlayer can only still be true when audioService is non-null, because a
                    // null service sets it false above.
                    if (syncPlayer) {
                        Audio51765.this.audioService.setPlaylist(Audio51765.this.playlist);
                        Audio51765.this.audioService.startIndex = 0;
                    }
                    Audio51765.this.syncPlayerUi();
                    // syncPlayerUi may have stopped the blinker. A paused player of this list
                    // starts it again so the time label blinks.
                    if (Audio51765.this.audioService != null && Audio51765.this.isPlayingThisPlaylist() && Audio51765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio51765.this.blinker != null) {
                            Audio51765.this.blinker.start();
                        }
                    }
                }
                return;
            }
            // A list that could not be loaded from file is rebuilt from the resource arrays. The
            // answer then comes back as PLAYLIST_EXPANDED or ERROR.
            if ("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio51765.this.expandPlaylist();
                return;
            }
            // Follows the LOADED path except that nothing is saved here (the expand request
            // already asked the manager to save) and syncPlayerUi is not called.
            if ("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio51765.this.audioService == null || (Audio51765.this.audioService.getPlaylist() != null && !Audio51765.this.audioService.getPlaylist().isSamePlaylist(Audio51765.this.playlist))) {
                    syncPlayer = false;
                }

                Playlist.RepeatMode currentRepeatMode = Audio51765.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio51765.this.getShuffleMode();

                Playlist expandedPlaylist = Audio51765_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio51765.this.playlist = expandedPlaylist;
                    Audio51765.this.playlist.repeatMode = currentRepeatMode;
                    Audio51765.this.playlist.shuffleMode = currentShuffleMode;
                    Audio51765.this.inlineExpandMatch(Audio51765.this.playlist);
                    Audio51765.this.refreshList();
                    Audio51765.this.updateShuffleIcon(Audio51765.this.getShuffleMode());
                    Audio51765.this.updateRepeatIcon(Audio51765.this.getRepeatMode());
                    if (syncPlayer) {
                        Audio51765.this.audioService.setPlaylist(Audio51765.this.playlist);
                        Audio51765.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is cleared even when the manager had no list, so a failed expansion
                // does not leave it running.
                Audio51765.this.hideRefreshing();
                return;
            }
            if (!"com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING has a visible effect, which is hiding the refresh
                    // spinner. Loading and saving errors change nothing on screen.
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio51765.this.hideRefreshing();
                            return;
                        default:
                            return;
                    }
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
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback text uses
     * it for the app name.
     */
    int appNameId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Mirrors the title text. It is kept even while the title view is missing, saved in instance
     * state, and compared with the no-track string to decide whether player text may overwrite it.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once in onCreateDialog and kept, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and reapplied by a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It must be set before showing ID_GETTING_TRACK_INFO,
     * because onPrepareDialog reads it, and it is saved as a parcelable so a recreated activity
     * repeats the fetch.
     */
    AudioItem pendingItem;
    private PlaylistLoader playlistLoader;

    /**
     * The running info task, cancelled by onDestroy or by cancelling the progress dialog;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a write made on one thread is seen by reads on another. isDifferentHtml
     * compares a live item's uri against it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays make the playlist expandable. It gates the saving in onStop
     * and the reload or expand in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept at all; it is set for expandable lists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStop unbinds if either is set, then clears both, which stops onStart from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private Toast toast = null;
    /**
     * Starting tint values only. applyToolbarTheme replaces both from the toolbar theme or the
     * swatch colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These four flags decide which long-press entries are added and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Flipped by the blinker on every tick; it decides whether the next tick shows or hides the
     * time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the thread that constructed
     * the activity.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * by refreshList or by onServiceConnected, whichever runs first with both a list and a
     * service.
     */
    private int pendingAutoPlayIndex = -1;
    private int rotation = -1;

    /**
     * These two carry a sound request across the write-settings screen and the runtime permission
     * prompt; -1 means nothing is pending. The second one holds the track's playlist position,
     * taken from the menu item id.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;

    /**
     * Dialog ids and request codes are separate number spaces, so ID_TRACK_INFO equalling
     * NOTIFICATION_PERMISSION_REQUEST does not clash. The three permission codes also serve as the
     * long-press menu group ids.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Every long-press entry uses the track's playlist position as its item id, and its group id
     * selects the action. Group 6 opens track info; groups 1 to 3 set sounds; group 4 shares;
     * groups 11 to 19 act on playback or the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Id -1 cannot be a track position, so such items go to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem trackItem;
        int groupId = item.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                // Each sound group follows the same path. With settings-write access it goes
                // straight to the storage permission step; without it, the request is stored and
                // the user is sent to the system settings screen first.
                case RINGTONE_PERMISSION_REQUEST:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                case ALARM_PERMISSION_REQUEST:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                // Share text comes from describeTrack. When that is empty it falls back to the
                // listening-to string with the app name. Nothing is sent when no text could be
                // built.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String msg = describeTrack(trackItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Download-then-play: a PendingIntent for the player's PLAY action carries
                        // the track index, playlist id, manager prefix, optional title and a
                        // second PendingIntent that reloads the playlist file. The cache service
                        // fires it after the download finishes.
                        case 11: {
                            if (playlist != null) {
                                trackItem = playlist.getItem(itemId);
                                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, so the system does not merge it with an earlier
                                    // PendingIntent built from an equal intent.
                                    int pendingIntentId = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = trackItem.title;
                                    Intent playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX", Audio51765_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
                                    }
                                    // The nested load intent lets the player reload this
                                    // activity's playlist file when it is started from the cache
                                    // service without this activity.
                                    Intent loadIntent = Audio51765_PlaylistManager.createLoadIntent(this, "Audio51765_playlist.json");
                                    playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent playIntentPending = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                                    if (playIntentPending == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                    // starts the cache service.
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.uri, false, true, playIntentPending);
                                    } else {
                                        Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", playIntentPending);
                                        startService(downloadIntent);
                                    }
                                    break;
                                }
                            }
                            return true;
                        }
                        // Download only, for downloadable non-live items, either through the bound
                        // cache service or through a DOWNLOAD intent with AUTOPLAY false.
                        case 12:
                            if (playlist != null) {
                                trackItem = playlist.getItem(itemId);
                                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.downloadItem(trackItem.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evriren.bestapp.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        case 13:
                            // Cancel needs a bound cache service; otherwise the selection is
                            // consumed without effect.
                            if (playlist != null && cacheService != null) {
                                trackItem = playlist.getItem(itemId);
                                if (trackItem != null) {
                                    cacheService.cancelDownload(trackItem.uri);
                                    return true;
                                }
                            }
                            return true;
                        // Both groups simply play the chosen track.
                        case 14:
                        case 15:
                            playTrackAt(itemId);
                            break;
                        case 16:
                            // Pause applies only when the service holds this list and the chosen
                            // row is its current track. Otherwise the selection is consumed
                            // without effect.
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        // Restart from the beginning: for the current track of the playing list it
                        // seeks the player to 0 and resets its cache progress; for any other track
                        // only the cache progress is reset. The list is then redrawn so progress
                        // marks refresh.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean needRefresh = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(itemId), 0);
                                    }
                                    needRefresh = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                    needRefresh = true;
                                }
                                if (needRefresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        // Delete goes to the bound cache service, or to a DELETE intent when it is
                        // not bound.
                        case 19:
                            if (playlist != null) {
                                trackItem = playlist.getItem(itemId);
                                if (trackItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteItem(trackItem.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evriren.bestapp.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if (playlist != null) {
            // pendingItem is set before showDialog because onPrepareDialog reads it to choose and
            // start the info task.
            trackItem = playlist.getItem(itemId);
            if (trackItem != null) {
                trackItem.type.isLive();
                pendingItem = trackItem;
                showDialog(ID_GETTING_TRACK_INFO);
            }
        }
        return true;
    }

    /**
     * Wires up the control bar and list, restores saved dialog, title and refresh state, then
     * obtains the playlist: from the manager when it is expandable, or built at once from resource
     * arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51765_activity_title);

        // The control bar lives in a ViewStub. An inflated id of -1 leaves the inflated root with
        // its own layout id, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need listeners.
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

        // recyclerView is required from here on; later code calls getAdapter on it without a null
        // check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // This local is also true when a track-info fetch was pending. Together with the field, it
        // picks the age limit passed to loadPlaylist below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the saved title puts back the text shown before recreation.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so a rotation does not replay the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, no second request is made. On a fresh start the
        // expandable flag is worked out here, and the spinner is shown only while the manager is
        // expanding.
        if (Audio51765_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio51765_track_types, R.array.Audio51765_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio51765_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51765_track_types, R.array.Audio51765_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Passes 86400000 as the age limit normally, and 0 while the info dialog is
                // showing or a fetch was pending.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // For a non-expandable list the playlist is built at once from the four resource
                // arrays, with saved shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio51765/playlist_413469_341420_51765";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Audio51765_track_files,
                        R.array.Audio51765_track_titles,
                        R.array.Audio51765_track_descriptions,
                        R.array.Audio51765_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Apply application theme
        applyToolbarTheme(-1);
    }

    /**
     * A color of -1 means derive the active tint from the toolbar theme's foreground; any other
     * value is used as is. The inactive tint is the theme's secondary color for that active tint,
     * or equals the active tint when no theme attribute resolves.
     */
    private void applyToolbarTheme(int color) {
        // With -1 and no resolvable theme, activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), this.activeColor);
        }
        // The active tint goes to play, pause, prev, next, title and both time labels. Shuffle and
        // repeat start with the inactive tint until their update methods recolor them by mode.
        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTitle = (TextView) findViewById(R.id.track_title);
        if (textTitle != null) {
            textTitle.setTextColor(this.activeColor);
        }
        TextView note = (TextView) findViewById(R.id.time_current);
        if (note != null) {
            note.setTextColor(this.activeColor);
        }
        ImageView btnPrev = (ImageView) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btnNext = (ImageView) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeLength = (TextView) findViewById(R.id.time_total);
        if (timeLength != null) {
            timeLength.setTextColor(this.activeColor);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only expandable lists refresh on restart: an EXPANDED status re-expands from resources, a
     * SAVED status reloads the file with the usual age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio51765_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so preference changes made elsewhere apply
        // on return.
        this.playbackType = PodcastPreferences.getPlayerType(this);
        // The flags stop a second bind while one is already pending or established.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent playIntent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running.
            bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop nulls the
        // fields, so every start registers a fresh set.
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
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evriren.bestapp.Audio51765.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Runs with whatever service reference is already held. onServiceConnected runs it again
        // once the bind completes.
        syncPlayerUi();
    }

    @Override
    public void onBackPressed() {
        // Handle back pressing event
        super.onBackPressed();
    }

    /**
     * Reverses onStart: saves an expandable list unless a save is already in progress, cancels the
     * cache task, unbinds, unregisters all three receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio51765_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet, matching the
        // earlier bindService call.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping titleView and seekBar forces fresh lookups after restart; the lookups in
        // setTrackTitle and syncPlayerUi handle null.
        this.titleView = null;
        this.seekBar = null;
        // Also clears refreshPending, so a spinner request does not carry over past this stop.
        hideRefreshing();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event", the lowercased activity type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Called by the playlist adapter when a track row is clicked
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Allowed parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks parent reachability through the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can scroll back to it later.
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is sampled live from
     * its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The swatch's foreground becomes the control panel's background, and its background is passed
     * to applyToolbarTheme as the control tint. A background of -1 makes that method fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {
        if (foreground != -1) {
            this.toolbarColor = foreground;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(background);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's playback state and current index, in this activity's own preferences. commit writes
     * before returning.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Ticks the submenu entries that match the saved modes: shuffle on unless the mode is
     * SEQUENTIAL, and repeat single, all or off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedId;
        SubMenu submenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                checkedId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The value 2 passed to setShowAsAction is SHOW_AS_ACTION_ALWAYS, keeping share in the
     * toolbar. Refresh is kept only for expandable lists, and a spinner requested earlier is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument variant with the inflater and the menu already
        // filled here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels the info task and stops the blinker before super.onDestroy, and drops the service
     * reference so late callbacks find no player.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * handled stays false for the shuffle items, so they also go to super.onOptionsItemSelected
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String s = "";
                // Share text prefers the player: listening-to with the now-playing text, then the
                // uri for a remote item. For example, text "Tune" and a remote item give the
                // listening-to line, a space, then the item's uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String songTitle = this.audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a player track, the list's current item is described instead.
                    s = describeTrack(this.playlist.getCurrentItem());
                }
                // When nothing could be built, the fallback names the app.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent);
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to the player and the local list, recolors the icon and saves it under
     * REPEAT_MODE. A non-empty message is also toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the active tint; OFF
     * and any other mode use the repeat icon with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        int color = this.inactiveColor;
        if (repeatIcon != null) {
            switch (repeat) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
            }
            // This SRC_IN filter is applied last, so it sets the final tint of the icon.
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference with default OFF is the main source. The list's mode, then the
     * player's, are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One Toast is reused and its text replaced, so quick repeated toggles update a
                // single message instead of queueing several.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * SHUFFLE uses the active tint and keeps the current image; SEQUENTIAL and any other mode set
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = this.inactiveColor;
        if (shuffleIcon != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, falling back to the list's or player's mode
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Turning shuffle on reshuffles the activity's list. The service's list is reshuffled only
     * when hasSameOrder with that list is false, so a shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        // The new mode is also saved under PLAYLIST_MODE, which getShuffleMode reads, and a
        // non-empty message is toasted.
        Playlist binderPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            binderPlaylist = this.audioService.getPlaylist();
        } else {
            binderPlaylist = null;
        }
        if (binderPlaylist != null) {
            binderPlaylist.shuffleMode = shuffle;
            boolean match = false;
            if (this.playlist != null) {
                match = binderPlaylist.hasSameOrder(this.playlist);
            }
            // The service's list is reshuffled only when the new mode is SHUFFLE and its order
            // differs from the list already shuffled above.
            if (!(shuffle != Playlist.ShuffleMode.SHUFFLE || match)) {
                binderPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the list from its JSON file, passing the caller's age limit. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.evriren.bestapp.Audio51765.PlaylistManager.action.LOAD", null, this, Audio51765_PlaylistManager.class);
        load.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51765_playlist.json");
        load.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Hands the list to the manager, then starts the save.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.evriren.bestapp.Audio51765.PlaylistManager.action.SAVE", null, this, Audio51765_PlaylistManager.class);
        save.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51765_playlist.json");
        // Must come before startService, because the manager saves whatever list was last handed
        // to it.
        Audio51765_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
    }

    /**
     * True only with a bound service, a local list, and the service holding the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Keeps the playing track selected when the service already holds an equivalent playlist
    private void inlineExpandMatch(Playlist loadedPlaylist) {
        // Does nothing without a service or a list. With a service it always hands the loaded list
        // over, except when the service holds a different list, which is left alone.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the comparisons that follow.
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is the service's current
                    // item. Otherwise the playing item is searched in the loaded list, first as an
                    // item, then by uri; no current item leaves -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the loaded list leaves its current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's playback state is copied onto the loaded list, so rows can show it.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getItemPath(path)).exists();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();
            // Play always hands this list to the player, then sends PLAY with the list's current
            // index, or 0 when there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While this list is playing, previous and next go to the player. Otherwise they
                // only move the list's own cursor and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // toasting each change.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // Pause is shown only when requested and this list is the one playing, so another list's
        // playback shows Play here.
        boolean showPause = showPauseButton && isPlayingThisPlaylist();
        // Each button is looked up only if not yet cached. When both exist, exactly one of the two
        // is visible.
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
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the list's cursor, then plays through the player only when the adapter returns an item
     * at that index and a service is bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter is cast without a check; refreshList is the place that installs a
        // PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }
        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Clearing auto-start, with startIndex 0, leaves the explicit TRACK_INDEX to choose
            // the track.
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // A bound service is reflected at once. Otherwise the play intent itself is used to
            // bind, and onServiceConnected syncs the UI.
            if (this.serviceBound) {
                syncPlayerUi();
            } else {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use or hands it the current list, restores the saved scroll
     * row, then uses up at most one pending auto-play request.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio51765));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }

            }
            // listIndex was written by savePosition; 0 is used when none is stored.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (!(this.playlist == null || this.audioService == null)) {
                boolean playing;
                // A requested track takes precedence over the generic auto-play. It is consumed
                // (-1) whether or not it played. It plays only when the service is stopped, or
                // paused on a different list.
                if (this.pendingAutoPlayIndex >= 0) {
                    playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                        playTrackAt(this.pendingAutoPlayIndex);
                    }
                    this.pendingAutoPlayIndex = -1;
                } else if (this.autoPlayPending) {
                    // Generic auto-play starts at track 0 under the same stopped-or-paused rule as
                    // a requested track.
                    playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                        playTrackAt(0);
                    }
                } else {
                    // With no auto-play request, the method ends here and leaves autoPlayPending
                    // as it is.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    private void expandPlaylist() {
        Intent expand = new Intent("com.evriren.bestapp.Audio51765.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio51765_PlaylistManager.class);
        // Set current playlist for playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A list with no tracks, carrying key, source, modes and id, is handed to the manager,
        // which fills it from the resource arrays given below.
        builder.key = "Audio51765/playlist_413469_341420_51765";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = getClass().getName();
        Audio51765_PlaylistManager.setCurrentPlaylist(builder.build());
        // Specify resources in playlist manager
        expand.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51765_track_files);
        expand.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51765_track_titles);
        expand.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51765_track_descriptions);
        expand.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51765_track_types);
        expand.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51765_playlist.json");
        // Asks the manager to save after expanding, so the EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        expand.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // The spinner shows until PLAYLIST_EXPANDED, an ERROR with ERROR_EXPANDING, or onStop
        // hides it.
        showRefreshing();
    }

    /**
     * Collapses the refresh item's action view if the menu exists, and always clears the pending
     * request.
     */
    private void hideRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from
     * getPreferences(0), which savePosition uses for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity", 0);
    }

    /**
     * With a menu item the spinner starts now; without one the request is remembered, and
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void showRefreshing() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshPending = pending;
    }

    /**
     * False for a null uri or one equal to lastBadHtml. A live item whose uri matches skips the
     * network fetch and shows an empty result.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Called when an info task finishes. The pending task and item are cleared first, so a later
     * cancel of the progress dialog does not touch a finished task. The dialog work is then posted
     * to the handler.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new ShowTrackInfoRunnable(item, result));
        }
    }

    /**
     * OK and Cancel share one click listener, which branches on the button; dismissing by back or
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50; Cancel or dismiss clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackType) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio51765.this.pendingRequestCode = -1;
                                Audio51765.this.pendingTrackType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evriren.bestapp"));
                                Audio51765.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                return;
                            default:
                                Audio51765.this.pendingRequestCode = -1;
                                Audio51765.this.pendingTrackType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio51765.this.pendingRequestCode = -1;
                        Audio51765.this.pendingTrackType = -1;
                    }
                });
    }

    /**
     * Back from the settings screen, the pending request continues only if write access is now
     * granted and both stored values are set; otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackType == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps groups 1, 2 and 3 to sound types 1, 2 and 4 for setAsSound. For example, an alarm entry
     * on row 5 gives setAsSound(5, 4). Without storage permission the request code stays stored,
     * so onRequestPermissionsResult can finish it.
     */
    private void setRingtoneWithPermission(int requestCode, int trackType) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;
        // 0 is PackageManager.PERMISSION_GRANTED.
        boolean mayHaveAccess = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (mayHaveAccess) {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(trackType, 1);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(trackType, 2);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(trackType, 4);
                    break;
                default:
                    break;
            }
            // A completed request is cleared at once, since no permission callback will follow.
            this.pendingRequestCode = -1;
            this.pendingTrackType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // When the system advises a rationale, an explanation dialog comes first; OK then
            // requests the permission with the stored code, and Cancel clears it.
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio51765.this.pendingRequestCode = -1;
                                    Audio51765.this.pendingTrackType = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio51765.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Audio51765.this.pendingRequestCode);
                                    return;
                                default:
                                    Audio51765.this.pendingRequestCode = -1;
                                    Audio51765.this.pendingTrackType = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio51765.this.pendingRequestCode = -1;
                            Audio51765.this.pendingTrackType = -1;
                        }
                    });
        } else {
            // Without a rationale, the permission is requested directly, using the group code as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // A first result of 0 means granted; the stored track position is then set as the
                // matching sound.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackType, 1);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackType, 2);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the outcome, the pending request is cleared afterwards.
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    /**
     * Needs external storage in the "mounted" state, a list, a valid index and a non-live item. A
     * ringtone (type 1) also needs phone service, while notification and alarm sounds do not. The
     * work goes to SetRingtoneService with the item, the list's folder and the type.
     */
    private void setAsSound(int trackType, int ringtoneType) {
        Toast text;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackType)) {
                    item = this.playlist.getItem(trackType);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become sounds; the toast names the sound type through
                    // getSoundTypeName, and the 1 passed as duration is Toast.LENGTH_LONG.
                    if (item.type.isLive()) {
                        text = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                1);
                        text.show();
                        return;
                    }
                    if (hasPhoneService() || ringtoneType != 1) {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        svc.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        text = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                1);
        text.show();
    }

    /**
     * Runs on every showDialog call. For the info dialog it copies the stored fields into the
     * views; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO) {
            // Skipped unless the info dialog is meant to be open and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            // An empty or null title shows the no-title string instead.
            TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    tv.setText(getString(R.string.track_has_no_title));
                } else {
                    tv.setText(this.trackInfoTitle);
                }
            }
            // Each of the artist, album, year, stream-status and description sections shows its
            // heading, divider and text only when its field is non-empty, and hides all three
            // otherwise.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            final TextView tv2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv2 != null) {
                    tv2.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv2 != null) {
                tv2.setText(this.trackInfoDescription);
                tv2.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the text has been laid out; scrolling
                // earlier would be limited by the old content height.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio51765.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == ID_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live items get stream info unless their uri matches lastBadHtml, in which case
                // an empty result is shown right away.
                if (item.type.isLive()) {
                    if (isDifferentHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio51765StreamInfoCallback listener = new Audio51765StreamInfoCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingItem = item;
                Audio51765TrackInfoReceiver listener = new Audio51765TrackInfoReceiver(this, item);
                // Assets open from the app's assets with the list's folder prefix. For example,
                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            fileName = folder + "/" + fileName;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        // On a failed asset open the pending state is cleared and a fallback
                        // runnable is posted in place of a result.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio51765TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset gets its metadata read from its uri.
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so an error runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio51765TrackInfoError(this));
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so saved state and the no-track comparisons
        // see it even when the view is missing.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    void stopBlinking() {
        // Needs both the blinker and the time label. The label is made visible as blinking stops.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the whole control bar from the player. When this list is not the service's list, the
     * bar is reset: disabled, 0:00 for both times, no-track title, Play shown, blink stopped.
     * Otherwise it shows the duration, position and title and restarts progress polling.
     */
    private void syncPlayerUi() {
        // The seek bar is looked up on every call, since onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // The seek bar's max is the track duration, so progress and position share the
            // player's units.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The player's text replaces the title only when the title view has not been
                // looked up yet, no title is set, or the title reads no-track. Text set by
                // broadcasts is otherwise kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String str = "0:00";
                // A position of -1 shows 0:00 with the bar at 0; likewise a duration of -1 shows
                // 0:00 as total.
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    str = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(str);
                int length = this.audioService.getDuration();
                String totalText = "0:00";
                if (length != -1) {
                    totalText = TimeFormatter.format(length);
                }
                setTotalTime(totalText);
                // Polling starts one second later, and only while the player is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is attached only in this branch, so user drags reach the player only
            // while it is playing this list.
            this.seekBar.setOnSeekBarChangeListener(new SeekBarListener());
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Looks the label up once and keeps it; unlike titleView and seekBar, onStop does not clear
     * it.
     */
    private void setCurrentTime(String time) {
        // Show current time
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their names and throws for any other value; setAsSound only
     * passes those three.
     */
    private String getSoundTypeName(int type) {
        int i;
        switch (type) {
            case 1:
                i = R.string.ringtone;
                break;
            case 2:
                i = R.string.notification_sound;
                break;
            case 4:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(i);
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (artist, album, year)" from whichever extras are present, adds a space and the
     * uri for a remote item, and wraps it in the listening-to string. For example, title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". With no title, the uri alone is used; with
     * neither, "" is returned.
     */
    private String describeTrack(AudioItem item) {
        String songInfo = "";
        if (item != null) {
            String artist;
            String album;
            String year;
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                String song;
                if (hasArtist || hasAlbum || hasYear) {
                    song = title + " (";
                    if (hasArtist) {
                        song = song + artist;
                        if (hasAlbum) {
                            song = song + ", " + album;
                        }
                        if (hasYear) {
                            song = song + ", " + year;
                        }
                    } else if (hasAlbum) {
                        song = song + album;
                        if (hasYear) {
                            song = song + ", " + year;
                        }
                    } else if (hasYear) {
                        song = song + year;
                    }
                    song = song + ")";
                } else {
                    song = title;
                }
                if (item.isRemote()) {
                    if (song.length() > 0) {
                        song = song + " ";
                    }
                    song = song + item.uri;
                }
                songInfo = song;
            } else if (item.uri != null && item.uri.length() > 0) {
                songInfo = item.uri;
            }
        }
        return songInfo.length() > 0 ? getString(R.string.listening_to, songInfo) : "";
    }

    /**
     * Polls the player position every second, updating bar and label, and stops rescheduling once
     * the player is no longer playing. A -1 position shows 0:00, and the bar clamps the -1
     * progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
     * Each tick flips the time label between visible and invisible. It is started on Paused and
     * stopped by stopBlinking, which leaves the label visible.
     */
    BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Once bound, takes the service from the binder's reference, syncs the bar, restarts the blink
     * for a paused list and lines up the playlists. Any pending auto-play then runs, and the
     * shuffle and repeat icons are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist candidateList = audioService.getPlaylist();
                // A non-empty service list that is the same list is adopted, so both screen and
                // player share one object. An empty or missing service list is replaced by this
                // one. A different non-empty list is left as it is.
                if (candidateList != null && candidateList.size() != 0) {
                    if (playlist.isSamePlaylist(candidateList)) {
                        playlist = candidateList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(candidateList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A requested track wins over generic auto-play, and both requests are cleared
                // after use.
                if (pendingAutoPlayIndex >= 0) {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service gets its item file and merges this activity's own cache
     * file; disconnecting also drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audio51765_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * ID_TRACK_INFO inflates the info view once and keeps it for onPrepareDialog; both OK and
     * cancel clear showingTrackInfo. ID_GETTING_TRACK_INFO is an indeterminate progress dialog
     * whose cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener())
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio51765.this.showingTrackInfo = false;
                            }
                        }).create();
            case ID_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does something only while a task is pending. It cancels the
                        // task, clears the pending state and removes the dialog, so a later
                        // request builds a new one.
                        if (Audio51765.this.pendingTask != null) {
                            Audio51765.this.pendingTask.cancel(true);
                            Audio51765.this.pendingTask = null;
                            Audio51765.this.pendingItem = null;
                            Audio51765.this.removeDialog(Audio51765.ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }
}
