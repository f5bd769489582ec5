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
 * Acts as click listener for the player buttons and as the track click and context menu listener
 * that PlaylistAdapter calls back; refreshPlaylistAdapter builds the adapter with this activity
 * passed three times.
 */
public class Audio51932 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the key material.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Background of the music control bar, taken from the toolbar swatch in onToolbarSwatchReady;
     * it keeps the int default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // Current track title text
    private String statusText;

    // Service and related
    private AudioService audioService;
    /**
     * Registered with broadcastManager in onStart and unregistered, then set to null, in onStop,
     * so null means no receiver is listening.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service and related
    private boolean cacheBound;
    /**
     * Filled in by cacheServiceConnection. While it is null, the download and delete menu actions
     * fall back to sending start intents to AudioCacheService, and the cancel and progress-reset
     * steps are skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Listens for the ringtone service's two result actions; registered in onStart and removed in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives load, expand, save and error reports from the playlist manager service; registered
     * in onStart and removed in onStop, so a report sent while this screen is stopped is not seen
     * here.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate; every receiver here registers with it, so they get only broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; a cancelled run stops its loops at the next isCancelled
     * check and skips the row refresh in onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * writes the trackInfo fields into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Saved track info variables
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by showTrackInfo or TrackInfoCallback and read by
     * onPrepareDialog; all of them, plus trackInfoScrollY, are saved and restored with the
     * instance state so an open dialog shows the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Set before showDialog(3) starts a fetch and cleared when the result arrives, when the asset
     * cannot be opened or when the progress dialog is cancelled. It is saved as a Parcelable, and
     * a restored value marks track info as pending in onCreate.
     */
    AudioItem pendingTrackItem; // track whose info is being fetched
    /**
     * The running metadata fetch; onDestroy and the progress dialog's cancel listener cancel it
     * with interruption and drop the reference, and updateTrackInfo clears it once a result comes
     * in.
     */
    TrackInfoTask metadataTask;
    /**
     * Marked volatile so a write is seen by any thread that reads it. isNewHtml compares a live
     * item's uri with it, and an equal value makes onPrepareDialog skip the stream fetch and open
     * the info dialog with an empty result; it is saved under LastBad7Html and restored in
     * onCreate.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the track resources call for the playlist manager to expand
     * the list; it decides whether the playlist is loaded in onCreate, saved in onStop and
     * reloaded in onRestart. autoPlayPending asks for track 0 once the service and the playlist
     * are both ready; onCreate resets it to false.
     */
    private boolean playlistExpandable, autoPlayPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate and then used without a null check by playTrack, the receivers and the
     * click handlers, so those paths expect onCreate to have run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row on pause and to scroll back to the stored row when
     * the adapter is filled.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed;
     * updateRefreshMenuItem and hideRefreshAction leave the menu alone while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records that refresh progress was wanted before the menu item
     * existed, so onCreateOptionsMenu can show it later; needRefreshAction keeps the refresh item
     * in the menu. Both are saved with the instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onPrepareDialog fills the views only while it is true, and onCreate uses it to pick a zero
     * max age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is replaced by whatever the playlist manager reports, and by the
     * service's own instance when onServiceConnected finds the two are the same playlist, so both
     * then share index and order.
     */
    private Playlist playlist;
    private PlaylistLoader serviceListener;

    // Player UI
    private SeekBar seekBar;
    /**
     * Looked up lazily: each setter runs findViewById while its field is null. trackTitleView is
     * also reset to null in playTrack and onStop so it is looked up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Looked up in onCreate and again in updatePlayPauseButtons if still null; after
     * updatePlayPauseButtons runs, exactly one of the two is visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Stays -1 until onCreate asks AppInfo for it, and onCreate only asks while it is still -1.
     * Used to name the app in share text when nothing else is available.
     */
    int appNameId = -1;    // resolved in onCreate

    /**
     * The pending ringtone request: type 1 ringtone, 2 notification or 3 alarm, and the track
     * position it applies to, or -1 for none. The type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingRequestType = -1, pendingRequestTrack = -1;

    /**
     * Starts as STREAM and is reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toastMessage;

    /**
     * Tint colors for the control bar: primary for buttons, texts and active indicators, secondary
     * for inactive shuffle and repeat indicators; set by applyToolbarTheme.
     */
    private int primaryColor, secondaryColor;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is true from a
     * bindService call until onStop unbinds. The five menu flags gate the context menu entries and
     * the share action, and labelVisible is the next visibility the blink timer gives the current
     * time label.
     */
    private boolean serviceBound, serviceBindRequested, ringtoneMenuEnabled,
            notificationMenuEnabled, alarmMenuEnabled, shareMenuEnabled,
            shareActionEnabled, labelVisible;

    /**
     * Created in the instance initializer, so it posts to the looper of the thread that constructs
     * the activity; the track info code uses it to show and remove dialogs from callbacks.
     */
    private final Handler handler;

    private int displayRotation; // display rotation at creation

    // Track to auto-play once the service and playlist are ready
    private int pendingAutoPlayTrack;

    {
        // Runs on construction, before onCreate. Both tint colors start at the same fixed value,
        // which applyToolbarTheme replaces when the toolbar theme resolves or an accent color
        // other than -1 is passed.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = serviceBindRequested = false;
        // Every context menu entry and the share action start enabled.
        ringtoneMenuEnabled = notificationMenuEnabled
                = alarmMenuEnabled = shareMenuEnabled = shareActionEnabled = true;
        appNameId = -1;
        // Overwritten from the stored preference on every onStart.
        playerType = PlayerType.STREAM;
        toastMessage = null;
        pendingRequestType = pendingRequestTrack = -1;

        labelVisible = false; // current time label is visible
        handler = new Handler();
        displayRotation = -1;

        // -1 means no track was requested; onCreate may set it from the AutoPlayTrack intent
        // extra.
        pendingAutoPlayTrack = -1;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the classes that count as parents of this screen, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Audio51932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; null input gives
     * false. With lastBadHtml null any non-null uri counts as new, and once lastBadHtml holds that
     * same uri the call returns false.
     */
    private boolean isNewHtml(String htmlData)
    {
        boolean result = false;
        if (htmlData != null)
        {
            result = !htmlData.equals(lastBadHtml);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the full menu and then strips the share or refresh entry depending on the
        // flags; findItem results are null-checked, so a menu without these ids still works.
        MenuInflater menuInflater = getMenuInflater();
        int menuRes = R.menu.audio_list_options_menu;

        /* If not using share action, strip share from the menu */
        menuInflater.inflate(menuRes, menu);
        // With the share action on, the item is forced to always show in the bar with the share
        // icon; with it off the item is removed.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        /**
         * Get refresh action and set up accordingly
         */
        if (needRefreshAction)
        {
            // Kept so updateRefreshMenuItem and hideRefreshAction can expand and collapse its
            // action view; if progress was asked for before this menu existed,
            // startProgressWhenReady makes it show now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            // Cleared along with the removed item, so later progress calls only record
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the already inflated menu to the superclass overload, with false as its last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Fills the content ad container when the superclass triggers a delayed ad load; onCreate
        // does the same for the first load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Overridden with an empty body, so the superclass implementation does not run when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Second step of setting a sound: stores the request, and if storage write permission is
     * missing either asks for it at once or shows a rationale dialog first; the answer then
     * reaches onRequestPermissionsResult with inType as request code. With permission already held
     * the sound is set straight away. Callers pass 1, 2 or 3; another type falls through the
     * switch and only clears the request.
     */
    private void requestWriteStorageAndSet(final int inType, final int inCurrentTrack)
    {
        pendingRequestType = inType;
        pendingRequestTrack = inCurrentTrack;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says no rationale is needed the permission prompt opens directly;
            // otherwise the app explains first and only asks after OK.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Write external storage permission not granted. Request permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, inType);
            }
            else
            {
                // Explain why the permission is needed before requesting it;
                // create the listener for the dialog buttons:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestType from the field rather than inType, so
                                // the prompt uses whatever request is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio51932.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset pending request numbers and abort.
                                pendingRequestType = pendingRequestTrack = -1;
                                break;

                            default:
                                // Treat any other answer like 'no'.
                                pendingRequestType = pendingRequestTrack = -1;
                                break;
                        }
                    }
                };

                final String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Reset pending request numbers and abort.
                        pendingRequestType = pendingRequestTrack = -1;
                    }
                };

                // OK, Cancel and back all end in the listeners above; the method returns right
                // after showing, so nothing is set yet.
                showPermissionDialog(msg, listener, cancelListener);

            }

            // Finished
            return;
        }

        // Permission already granted
        switch (inType)
        {
            // Maps the request type onto the RingtoneManager sound type: 1 ringtone, 2
            // notification, 3 alarm.
            case 1:
                setRingtone(inCurrentTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(inCurrentTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(inCurrentTrack, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request is complete, so both fields go back to -1; onActivityResult only resumes a
        // request while both differ from -1.
        pendingRequestType = pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The answer arrives later
     * at PlaylistManagerReceiver: PLAYLIST_LOADED installs the new list and PLAYLIST_NOT_LOADED
     * starts an expansion. The max age lets the service judge whether the file is recent enough;
     * onCreate passes 0 while track info is shown or pending.
     */
    private void loadPlaylist(final long maxAgeMillisec)
    {
        // Tell the playlist manager service to load the playlist
        Intent intent = new Intent("com.evriren.bestapp.Audio51932.PlaylistManager.action.LOAD", null, this, Audio51932_PlaylistManager.class);

        // Calling context is responsible for defining the file to load from:
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51932_playlist.json");

        // Pass the maximum age allowed for the playlist file, so the service
        // can return a status accordingly
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);

        startService(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Resolves the two tint colors and paints the control bar with them. An argument of -1 means
     * use the toolbar theme's foreground color, keeping the current primary if the theme attribute
     * is missing; any other value is used as is. The secondary color then comes from the same
     * theme, falling back to the primary. onCreate calls this with -1, onToolbarSwatchReady with
     * the accent color.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        final boolean useDefaultPrimaryColor = primaryColor == -1;
        if (useDefaultPrimaryColor)
        {
            int attrId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                android.content.res.Resources.Theme themeId = ThemeUtils.getThemeStyle(this, attrId);
                this.primaryColor = ThemeUtils.getForegroundColor(themeId);
            } // else primaryColor is unchanged
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // Set fallback color (overridden later if secondary style attribute found)
        secondaryColor = this.primaryColor;

        int attrId;
        android.content.res.Resources.Theme themeId;

        // Now try to get secondary color from the toolbar theme:
        attrId = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        // Looks the theme up again regardless of the branch above, so an explicit primary color
        // still gets the theme's secondary color; the primary is passed as the default for a theme
        // that has none.
        if (attrId != 0)
        {
            themeId = ThemeUtils.getThemeStyle(this, attrId);

            // Now we have the theme resource Id. Get the secondary color:
            secondaryColor = ThemeUtils.getSecondaryColor(themeId, this.primaryColor);
        }

        /*
         * Apply toolbar colors to all the views
         */
        final int c = this.primaryColor;
        final int s = secondaryColor;
        android.widget.ImageView imageView;
        android.widget.TextView textView;

        // Play / pause buttons
        imageView = (android.widget.ImageView) findViewById(R.id.play);
        // Each view is null-checked, so a layout missing one of them is skipped. Buttons, title
        // and times take the primary color; the shuffle and repeat indicators get the secondary
        // color here, and updateShuffleIcon and updateRepeatIcon recolor them by mode afterwards.
        if (imageView != null)
        {
            imageView.setColorFilter(c, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(c, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Track title: primary color
        textView = (android.widget.TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(c);
        }

        // Current time: primary color
        textView = (android.widget.TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(c);
        }

        // Prev / next buttons
        imageView = (android.widget.ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(c, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(c, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle / repeat indicators
        imageView = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(s, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(s, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Total time: primary color
        textView = (android.widget.TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(c);
        }
    }

    /**
     * A semantic color of -1 leaves the control bar background as it is; the accent color goes to
     * applyToolbarTheme even when it is -1, in which case the theme's own colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int semanticColor, int accentColor)
    {
        if (semanticColor != -1)
        {
            toolbarColor = semanticColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * statusText is updated even when no title view can be found, so the text is still saved with
     * the instance state and shown after recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Writes a formatted time such as 0:00 into the current time label, looking the label up on
     * first use; does nothing if the layout has no such view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total time label.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only with a bound service, a playlist here and Playlist.isSamePlaylist agreeing on the
     * two; the broadcast receiver, the progress views and the pause button all use it so that a
     * different playlist playing in the service leaves this screen alone.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, with the playlist's playback state and current index when a playlist exists.
     * Runs only once the layout manager exists. refreshPlaylistAdapter scrolls back to the stored
     * row; commit writes synchronously before onPause goes on.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Save list position to preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Save current playback state from our Playlist, if we have one:
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name, so valueOf can turn it back
                        // into a constant.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes are kept in this named file, apart from the activity-private file
     * used for the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.evriren.bestapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF; Playlist.RepeatMode.valueOf throws
     * IllegalArgumentException for a name that is not a constant. The playlist, the service and
     * finally OFF are only consulted when no mode came out of preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            String repeatModeName = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            String shuffleModeName = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Update refresh action if available
     */
    private void updateRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears the deferred request, so a
     * later menu creation does not bring progress back.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Connection for AudioService, bound from onStart and playTrack. On connect it takes the
     * service reference, redraws the playback UI, shares or adopts the playlist, runs any pending
     * auto-play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service hands itself over through ServiceBinder.serviceReference. The code below
            // allows audioService to be null afterwards.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is reconciled below, so the seek bar and title show the
            // service's state first.
            refreshPlaybackUi();

            // A paused service still on this playlist starts the blinking time label, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (labelBlinker != null)
                    {
                        labelBlinker.start();
                    }
                }
            }

            /* Adopt the service's playlist if it matches ours; if the service
             * has no (or an empty) playlist, hand ours to the service.
             */
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Worked case: the service holds a non-empty playlist that isSamePlaylist matches,
                // so this screen drops its own copy and shows the service's instance, sharing its
                // current index and order. If the service has a different non-empty playlist
                // nothing is handed over and the service keeps it. Only a null or empty service
                // playlist receives this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every hand-over sets startIndex to 0 and turns auto start off, as
                        // playTrack does.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track from the launching intent takes priority over the plain auto-play
                // request, and the request is cleared once played so a later reconnect does not
                // play it again. This only runs when both a playlist and the service exist;
                // otherwise refreshPlaylistAdapter picks the request up when the playlist arrives.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Indicator icons
            updateShuffleIcon(getShuffleMode());
            // Both indicators are redrawn from the stored modes once the service is known.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it records the service, has it select
     * audio_cache.dat and then merge in this screen's own cache file; on disconnect the bound flag
     * and serviceListener are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio51932_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            serviceListener = null;
        }
    };

    /**
     * Each tick shows or hides the current time label according to labelVisible and then flips it,
     * so the label blinks while paused. Started on the Paused state and stopped, with the label
     * made visible again, by stopLabelBlink. Ticks do nothing while the label has not been looked
     * up.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the label visible; both the timer and the label must exist, so
     * before setCurrentTime has found the label this call does nothing.
     */
    void stopLabelBlink()
    {
        if (labelBlinker != null && currentTimeView != null)
        {
            labelBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Self-repeating seek bar refresher: refreshPlaybackUi posts it, and each run posts itself
     * again 1000 ms later while the service reports playing, so the chain ends by itself after a
     * pause or stop. A position of -1 is passed to the bar as it is while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Event loop may call this later than expected.
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }

            // Update progress bar
            int currentSeekPosition = audioService.getPosition();
            if (currentSeekPosition != -1)
            {
                seekBar.setProgress(currentSeekPosition);
                setCurrentTime(TimeFormatter.format(currentSeekPosition));
            }
            else
            {
                seekBar.setProgress(currentSeekPosition);
                setCurrentTime("0:00");
            }

            // If still playing, do this again later
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Turns service broadcasts into UI updates. Every action is ignored unless the service is
     * playing this screen's playlist, so another playlist playing elsewhere does not overwrite
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Skip the updates when the player is playing some other playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // Handle different intents differently...
            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action))
            {
                String serializedState = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                // The state extra must hold the name of a PlaybackState constant; valueOf throws
                // for a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serializedState);
                switch (playbackState)
                {
                    // Preparing shows the pause button at once and resets the seek bar and time,
                    // so the next track starts from 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopLabelBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Seekbar and time label back to 0
                        if (seekBar == null)
                        {
                            // Looked up again because onStop sets seekBar to null.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopLabelBlink();
                        // The title is cleared unless it already shows the no_track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the seek bar range and starts the progress refresher;
                    // then the pause button is shown and any blinking stops.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopLabelBlink();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (labelBlinker != null)
                        {
                            labelBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seekbar
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text is replaced by the no_track string. A non-empty text is
                // blanked while the service is stopped and the title shows some other message, the
                // same rule as the Stopped state.
                String nowPlayingText = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // While stopped with a status message shown, clear the title
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            }
            else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evriren.bestapp.broadcast.ERROR".equals(action))
            {
                // Label to error msg
                String errorMsg = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");

                // A missing message leaves the title unchanged.
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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
     * Follows the playlist manager service: a loaded or expanded list becomes this screen's
     * playlist and is passed on to the service, a missing file starts an expansion, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if ("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old one: true when a service exists and either holds no playlist or
                // holds one that isSamePlaylist accepts. For example, a service playing another
                // screen's list gives false and keeps that list.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Copy the saved repeat and shuffle modes to the newly loaded playlist:
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                // Read before the new playlist is installed, so any fallback in these lookups sees
                // the old playlist rather than the incoming one.
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

                // The playlist manager keeps a reference to the loaded playlist
                Playlist newPlaylist = Audio51932_PlaylistManager.getCurrentPlaylist();

                // A null playlist from the manager leaves everything unchanged.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    // syncServicePlaylist may carry the service's current track into the new list
                    // and hand it over; the adapter, icons and saved file are updated after that.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update the indicator icons and store the new playlist
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager service, which first becomes
                    // the manager's current playlist.
                    savePlaylist();

                    // Hands the new list to the service again when the earlier check allowed it,
                    // resetting startIndex to 0.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update UI at last
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (labelBlinker != null)
                            {
                                labelBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources through the manager;
                // its result is handled by the PLAYLIST_EXPANDED branch below.
                expandPlaylist();
            }
            else if ("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case except that the list is not saved here, since the
                // expand request already asks the manager to save; the refresh progress is hidden
                // even when no playlist came back.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Copy the saved repeat and shuffle modes to the newly expanded playlist:
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

                // The playlist manager keeps a reference to the expanded playlist
                Playlist newPlaylist = Audio51932_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update the indicator icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the playlist status:
                String statusName = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                // A missing status leaves everything as it is; PlaylistStatus.valueOf throws on an
                // unknown name. Only an expansion error ends the refresh progress; load and save
                // errors leave the UI alone.
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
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
     * False without a bound cache service or with a null or empty name; otherwise checks that a
     * file exists at the service's path for that name.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Carries the service's current track over to a newly loaded playlist
     * and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign this.playlist = newPlaylist before calling, so the matches test
        // below compares the service's playlist with the new one. With no service or no new
        // playlist nothing happens. With a service that has no playlist, the new one is handed
        // over with its own current index and playback state.
        if (audioService != null && newPlaylist != null)
        {
            // A service without a playlist skips the reconciling below and receives the new list
            // with its own index and state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Static call made right before matches; keep the two adjacent so nothing runs
                // between them.
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist))
                {
                    // The service is playing some other playlist: return without handing anything
                    // over, so the service keeps its list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Worked case: the service list is at index 3 and its item there is still the
                    // service's current item, so 3 is kept. If the index is -1 or the items
                    // differ, the current item is searched in the new list, first as an item, then
                    // by uri; no current item gives -1.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        // Look the service's current track up in the new playlist (item, then uri)
                        AudioItem serviceCurrentTrack = audioService.getCurrentItem();
                        if (serviceCurrentTrack != null)
                        {
                            currentTrack = newPlaylist.indexOf(serviceCurrentTrack);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(serviceCurrentTrack.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index that isValidIndex rejects, such as -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist and
                // did not return early above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex goes back to 0 on every hand-over, as in playTrack and
            // onServiceConnected.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A builder made without
     * withResources, carrying key, source, id and the stored modes, becomes the manager's current
     * playlist before the request goes out; the resource ids and file name travel as extras, and
     * the manager is asked to save afterwards. Refresh progress shows until the expanded or error
     * broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evriren.bestapp.Audio51932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51932_PlaylistManager.class);

        // Tell the PlaylistManager about this activity's playlist.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio51932/playlist_413469_341420_51932";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();

        // Set before startService, so the playlist is in place when the service handles the
        // request.
        Audio51932_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Pass the resource IDs for the Audio51932 string arrays:
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51932_track_files);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51932_track_titles);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51932_track_descriptions);
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51932_track_types);

        // Pass the playlist file name
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51932_playlist.json");

        // Always save after expanding
        intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the optional toast. The service list is shuffled only
     * when SHUFFLE is chosen and either this screen has no playlist or hasSameOrder says the two
     * orders differ. SEQUENTIAL only sets the mode on both and reorders nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist is read on its own because it can be a different object from this
        // screen's.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean sameOrder = playlist != null
                    ? servicePlaylist.hasSameOrder(playlist) : false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !sameOrder)
            {
                servicePlaylist.shuffle();
            }
        }

        // Update our standard indicator UI
        updateShuffleIcon(shuffleMode);

        // Save this setting
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE, the key getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Sends the mode to the service, the playlist, the indicator and preferences in that order;
     * each step skips a missing target, and the toast only shows for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update our standard indicator UI
        updateRepeatIcon(repeatMode);

        // Save this setting
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        android.widget.ImageButton imageButton
                = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable
     * in the primary color, ALL_TRACKS the plain drawable in the primary color. In the ALL_TRACKS
     * case the second setColorFilter replaces the first, so the primary tint is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and, if a play request is
     * waiting, starts it. The adapter is created once and later only given the new playlist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times, then the current playlist, which may still be
            // null, and the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio51932));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore last list position, if that pref is available
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // The row stored by savePlaybackState, or 0 when none was stored.
            int listIndex = preferences.getInt("listIndex", 0);

            // Set to last saved selection
            if (layoutManager != null)
            {
                // Jumps straight to the stored row without animating.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If autoplay pending...
        if (playlist != null && audioService != null)
        {
            // Worked case: the intent asked for track 4. If the service is stopped, or paused on
            // another playlist, track 4 plays; if it is playing, or paused on this same playlist,
            // nothing plays. Either way the request is dropped so it acts at most once.
            if (pendingAutoPlayTrack >= 0)
            {
                // Play unless the service is already busy with this playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;

            }
            else if (autoPlayPending)
            {
                // Same rule for the plain auto-play request, which plays track 0.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }

            }
            else
            {
                return;
            }
            // Reached after either request branch; without a playlist or a service the requests
            // stay set for onServiceConnected to run.
            autoPlayPending = false;
        }
    }

    /**
     * Plays the track at position: marks it current in this playlist, hands the playlist to the
     * service and starts the service's play action with the index. If not yet bound, the same
     * intent is used to bind and onServiceConnected redraws the UI; otherwise the UI is redrawn
     * here. Nothing plays without a service or when the adapter has no item there, and
     * recyclerView must already be set up.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set even when nothing plays afterwards, which moves this screen's
            // selection.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            // Transmit the current playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Start playing via the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);

            startService(intent);

            // Ensure we are bound to that service so we can interact with it:
            trackTitleView = null;    // reacquired on next use
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones only, phone hardware, and shows a long toast for the first check that
     * fails. When all pass, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type; its answer comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int clickPosition, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                boolean posInRange = playlist.isValidIndex(clickPosition);
                if (posInRange)
                {
                    item = playlist.getItem(clickPosition);
                }

                if (item != null)
                {
                    // Live streams can't be used
                    if (item.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneHardware()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The item travels in the intent as a Parcelable, the same way
                        // onSaveInstanceState stores it.
                        intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the sound type in toasts; any type other than the three RingtoneManager constants
     * throws, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the track position, so both must stay in step with that switch. Nothing is added for an
     * invalid position; the info entry needs a real item, and the ringtone entry also needs phone
     * hardware.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, final int adapterPosition)
    {
        if (playlist != null && playlist.isValidIndex(adapterPosition))
        {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneHardware())
            {
                contextMenu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Null or empty text is ignored. The toast is made once with empty text and then reused, so a
     * quick second message replaces the first instead of waiting behind it.
     */
    private void showToast(String toastMessageText)
    {
        if (toastMessageText == null || toastMessageText.length() == 0)
        {
            return;
        }

        // We can reuse an existing toast
        if (toastMessage == null)
        {
            toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toastMessage != null)
        {
            toastMessage.setText(toastMessageText);
            toastMessage.show();
        }
    }

    /**
     * First step of setting a sound: records the request and shows a dialog whose OK opens the
     * system page that grants this package the write settings right, started with request code 50.
     * onActivityResult picks that up and continues with requestWriteStorageAndSet; Cancel or back
     * clears the request.
     */
    private void requestWriteSettingsAndSet(int type, int currentTrack)
    {
        pendingRequestType = type;
        pendingRequestTrack = currentTrack;

        // create the listener for the dialog buttons
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evriren.bestapp"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Reset pending request numbers and abort.
                        pendingRequestType = pendingRequestTrack = -1;
                        break;

                    default:
                        // Treat any other answer like 'no'.
                        pendingRequestType = pendingRequestTrack = -1;
                        break;
                }
            }
        };

        final String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                // Reset pending request numbers and abort.
                pendingRequestType = pendingRequestTrack = -1;
            }
        };

        showPermissionDialog(msg, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers cancelling with back.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Any position of 0 or more is passed straight to playTrack.
     */
    @Override
    public void onTrackClick(int adapterPosition)
    {
        if (adapterPosition < 0) // ignore recycler resetting itself
        {
            return;
        }

        playTrack(adapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the player buttons by view id. Pause and stop send commands only while a service
     * is bound; previous and next go through the service while it plays this playlist and
     * otherwise only move this screen's selection. Shuffle toggles between two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Plays the playlist's current index, or 0 without a playlist. Unlike playTrack this
            // neither binds the service nor changes the index, so it needs a service that is
            // already bound.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Transmit the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    // Without the service playing this list, only the selection moves and every
                    // row is redrawn.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Anything other than SEQUENTIAL counts as shuffled, so each press switches to the
                // other mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleMsg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Toggle shuffle on
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMsg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    // Toggle shuffle off (back to sequential play)
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMsg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, shuffleMsg);
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        // Toggle repeat to repeat current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Toggle repeat to repeat current playlist
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Toggle repeat to off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu. The item id is the track position and the group id the
     * action, as set in onCreateTrackContextMenu; an id of -1 and unknown groups go to the
     * superclass. Every other group returns true, even when its flag is off or its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int currentTrack = item.getItemId();
        AudioItem audioItem;
        Intent intent = null;
        boolean trackAnalytics = false;

        if (currentTrack == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1: // ringtone
                // Setting a sound needs two rights, write settings first and then storage. Without
                // the first, the settings dialog runs and onActivityResult continues with storage;
                // with it, the storage step runs now. The group number 1, 2 or 3 is passed on as
                // the request type.
                if (ringtoneMenuEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsAndSet(1, currentTrack);
                    }
                    else
                    {
                        requestWriteStorageAndSet(1, currentTrack);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationMenuEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsAndSet(2, currentTrack);
                    }
                    else
                    {
                        requestWriteStorageAndSet(2, currentTrack);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmMenuEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsAndSet(3, currentTrack);
                    }
                    else
                    {
                        requestWriteStorageAndSet(3, currentTrack);
                    }
                }
                break;

            case 4: // share
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null)
                        {
                            String msg = buildNowPlayingText(audioItem);
                            // An item with nothing to say gives an empty text, and the app title
                            // is shared instead.
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            // A plain text share; startActivity below runs only when an intent was
                            // built.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Get track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download, then play
                if (playlist != null)
                {
                    audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Two fresh request codes keep these PendingIntents from matching earlier
                        // ones that differ only in their extras, which would otherwise be returned
                        // in their place.
                        int requestCode = IdGenerator.next();

                        Playlist downloadedTrackPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // Create intent to play track when it finishes downloading
                        Intent playDownloadedTrackIntent = new Intent("com.evriren.bestapp.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names the track by index and the playlist by id and
                        // manager prefix, so the service can find them after the download; the
                        // title is only added when it is non-empty.
                        playDownloadedTrackIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", currentTrack);
                        playDownloadedTrackIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                        if (downloadedTrackPlaylist != null)
                        {
                            playDownloadedTrackIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", downloadedTrackPlaylist.id);
                        }
                        playDownloadedTrackIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX", Audio51932_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playDownloadedTrackIntent.putExtra("com.evriren.bestapp.extra.TITLE", trackTitle);
                        }

                        // Intent to reload the playlist
                        Intent loadPlaylistIntent = Audio51932_PlaylistManager.loadIntent(this, "Audio51932_playlist.json");

                        int loadPlaylistRequestCode = IdGenerator.next();
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadPlaylistRequestCode, loadPlaylistIntent, 0);

                        // A pending request to reload this screen's playlist file travels inside
                        // the play intent.
                        playDownloadedTrackIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent playDownloadedTrackPendingIntent = PendingIntent.getService(this, requestCode, playDownloadedTrackIntent, 0);

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD start intent carries the uri, the auto-play flag and the play
                        // request.
                        if (playDownloadedTrackPendingIntent != null)
                        {
                            // Start downloading the track
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playDownloadedTrackPendingIntent);
                            }
                            else
                            {
                                Intent podcastIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                podcastIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                                podcastIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
                                podcastIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", playDownloadedTrackPendingIntent);
                                startService(podcastIntent);
                            }
                            trackAnalytics = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null)
                {
                    audioItem = playlist.getItem(currentTrack);
                    // Only downloadable, non-live items are queued; others are ignored without a
                    // message, as in the download-and-play case.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                        else
                        {
                            Intent podcastIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            podcastIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                            podcastIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
                            startService(podcastIntent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the chosen track.
            case 15: // play
                playTrack(currentTrack);
                trackAnalytics = true;
                break;

            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // back to the start of the track
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    // For the current track the service seeks to 0 and the cache progress is
                    // reset; for any other track only the cache progress is reset, which needs the
                    // cache service. Rows are redrawn only when one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(currentTrack), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(currentTrack), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete cached file
                if (playlist != null)
                {
                    audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null)
                    {
                        // Deletes through the bound cache service, or through a DELETE start
                        // intent when not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent uncachePodcastIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            uncachePodcastIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
                            startService(uncachePodcastIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackAnalytics)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Cancels any metadata fetch, drops the pending item and the service reference, and stops the
     * blink timer before the superclass teardown; the service connection itself is undone in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        if (labelBlinker != null)
        {
            labelBlinker.stop();
        }
        super.onDestroy();
    }


    /**
     * Saves the track info dialog state and the flags onCreate reads back. The scroll offset is
     * only written while the dialog is shown and its scroll view exists; otherwise onCreate falls
     * back to 0. The pending item is written only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only defers to the superclass; this activity reads its saved values in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state on every pause, then clears retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: control panel, button listeners, list, saved state,
     * auto-play request, then the playlist, volume stream, ads, display rotation and tint. The
     * playlist either comes straight from resources or is requested from the manager service and
     * arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51932_activity_title);

        // Control panel
        ViewStub m = (ViewStub) findViewById(R.id.music_controls);
        // If the stub is missing nothing is inflated, and the button lookups below find nothing.
        if (m != null)
        {
            m.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated panel keeps the id from its own layout.
            m.setInflatedId(-1);
            View v = m.inflate();
            if (v == null)
            {
                m.setVisibility(View.GONE);
            }
        }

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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }


        // Set up playlist UI:
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is expected to exist; this and later code dereference it without a
        // check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True while track info is shown or being fetched
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote. Track info counts as pending when the dialog
        // was showing or an item was still being fetched.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the saved title back into the title view at once.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If passed a track index on the intent, remember it and auto-play once ready
        Intent intent = getIntent();
        // Only a fresh start reads the auto-play extra, so a recreated activity does not play the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When no load or expand is already running in the manager, the playlist is set up now;
        // otherwise the running job's broadcast delivers it.
        if (!Audio51932_PlaylistManager.isLoading(this))
        {
            // Playlist.isExpandable looks at the track types and files arrays to decide whether
            // the manager must build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51932_track_types, R.array.Audio51932_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the playlist from file...
                long maxAgeMillisec = !showingTrackInfo && !trackInfoPending
                        ? 86400000L
                        : 0L;

                // Asked with a nonzero max age normally and with 0 while track info is shown or
                // pending; the answer comes to PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillisec);
            }
            else
            {
                // Fixed list: built here from the four resource arrays with the stored shuffle and
                // repeat modes, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.key = "Audio51932/playlist_413469_341420_51932";

                playlistBuilder = playlistBuilder.withResources(
                        this, R.array.Audio51932_track_files, R.array.Audio51932_track_titles,
                        R.array.Audio51932_track_descriptions, R.array.Audio51932_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After recreation the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51932_track_types, R.array.Audio51932_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows refresh progress, deferred until the menu exists.
            if (Audio51932_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuItem();
            }
        }

        // Control media volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load initial ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);

    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds from AudioService, unregisters all three receivers, forgets cached views
     * and hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Serialize playlist to disk
        if (playlistExpandable && !Audio51932_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called in either case, so the unbind is needed even before the
        // connection completed; clearing both flags lets onStart bind again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stop receiving audio service broadcasts
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving SetRingtone service broadcasts
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving playlist manager service broadcasts
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null; // will be re-acquired as needed with findViewById()
        seekBar = null; // will be re-acquired as needed with findViewById()
        hideRefreshAction();
    }

    /**
     * Reloads the player type, binds AudioService with a START intent unless a binding is already
     * requested, registers each of the three local receivers once, then redraws the playback UI.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Load the preferred audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts, and associate them with the UI
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evriren.bestapp.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for setRingtone service broadcasts
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for Audio51932_PlaylistManager service broadcasts
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evriren.bestapp.Audio51932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Coming back from stopped with an expandable list: an EXPANDED status starts a new expansion,
     * a SAVED status reloads the file with the same max age onCreate uses, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio51932_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE request starts, so the service
     * saves this screen's list.
     */
    private void savePlaylist()
    {
        // Tell the playlist manager service to write the playlist to a file for the next start
        Intent playlistIntent = new Intent("com.evriren.bestapp.Audio51932.PlaylistManager.action.SAVE", null, this, Audio51932_PlaylistManager.class);

        playlistIntent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51932_playlist.json");

        Audio51932_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Called each time a managed dialog is shown. For the info dialog it writes the collected
     * fields into the views; for the progress dialog it starts the matching metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // track info
            {
                // Now set the text views to whatever info we put together:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist text (hidden if no data)
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description each show heading, line and
                    // text only when their value is non-empty, and hide all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album (hidden if no data)
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year (hidden if no data)
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast (hidden if no data)
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description text (hidden if no data)
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The offset is only restored when a description is shown, and the
                            // scroll is posted so it runs after the layout work already queued for
                            // the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Post this to the end of the queue
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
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
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: // track info loading
            {
                // Reads the item set by the context menu; a recreated activity gets it back from
                // saved state.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLive())
                    {
                        // Fetch the stream info unless this html already failed
                        if (isNewHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            StreamCallback listener = new StreamCallback(this, trackItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        }
                        else
                        {
                            // A live item whose uri equals lastBadHtml is not fetched again; the
                            // info dialog opens with an empty result.
                            updateTrackInfo(trackItem, LoadResult.empty());
                        }
                    }
                    else
                    {
                        // Asset || File
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new TrackInfoCallback(this, trackItem);

                        if (trackItem.isAsset())
                        {
                            // Assets are read through a file descriptor.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String fileName = trackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // Worked case: folder music and uri a.mp3 give music/a.mp3; a null
                                // or empty folder uses the uri alone.
                                String path = folderName != null && !"".equals(folderName)
                                        ? folderName + "/" + fileName : fileName;

                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the state is cleared at once and the fallback is
                                // posted, so the info dialog still appears.
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither live nor assets go to StreamMetadataTask with
                            // their uri.
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else
                {
                    // Nothing to fetch; remove the dialog and say so.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Builds a managed dialog the first time its id is shown; later shows reuse it until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
                AlertDialog.Builder b;

                // Inflated once per created dialog and kept in trackInfoView, which
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                b = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = b.create();
                break;

            case 3: // track info loading
                String msg;

                ProgressDialog progress = new ProgressDialog(this);
                msg = getString(R.string.getting_track_info);
                progress.setMessage(msg);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears the pending item and
                // discards the dialog, but only while a task exists; with none running the cancel
                // just closes it.
                progress.setOnCancelListener((DialogInterface di) ->
                {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Method refreshPlaybackUi
     *  - Ensures that playback-linked UI is up-to-date with the current
     *    state of the audio service and audio playlist
     *    - seekbar
     *    - track title
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With the service on this playlist the bar is enabled and follows the service;
            // otherwise everything is reset and the title shows no_track.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // hasTrack guards the duration and position reads; without a track the bar just
                // goes to 0.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when nothing else is shown, so an
                    // error or status message set earlier stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentSeekPosition = audioService.getPosition();
                    String currentTime;
                    if (currentSeekPosition != -1)
                    {
                        this.seekBar.setProgress(currentSeekPosition);
                        currentTime = TimeFormatter.format(currentSeekPosition);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    // A duration of -1 shows 0:00.
                    if (duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }

                    setTotalTime(totalTime);

                    if (audioService.isPlaying())
                    {
                        // Starts the self-repeating progress refresher while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Update UI when we move the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A new listener replaces the old one on each refresh; user drags always
                        // update the time label, but only seek the service while it plays this
                        // playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // Only change position if we're playing the current playlist
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopLabelBlink();

                // Update display of playing or paused state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so they match the reset controls.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * active asks for the pause button, which is granted only while the service plays this
     * playlist; the play button shows in every other case. Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean active)
    {
        // Pause is shown only while this playlist is the one playing
        boolean showPause = active && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before Build.VERSION_CODES.M the check always passes; from M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * A missing telephony service counts as phone hardware; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        boolean result = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;

    }

    /**
     * Builds share text for an item. Worked case: title Song, album A, artist B and no shoutcast
     * give Song (A, B); a remote item then appends a space and its uri; with no title only the uri
     * is used. An item with neither title nor uri, or a null item, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem currentAudioItem)
    {
        String title;

        // Now playing text
        title = "";
        if (currentAudioItem != null)
        {
            String trackTitle = currentAudioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                // Collect flags that indicate whether we have each info field
                String album = currentAudioItem.album;
                String artist = currentAudioItem.artist;
                String shoutcast = currentAudioItem.shoutcast;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // Only fields that are present appear inside the parentheses, comma separated,
                // album first, then artist, then shoutcast.
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    String details = trackTitle + " (";
                    if (hasAlbum)
                    {
                        // Album first, optionally followed by artist and shoutcast
                        details += album;
                        if (hasArtist)
                        {
                            details += ", " + artist;
                        }
                        if (hasShoutcast)
                        {
                            details += ", " + shoutcast;
                        }
                    }
                    else if (hasArtist)
                    {
                        // Artist, possibly followed by shoutcast
                        details += artist;
                        if (hasShoutcast)
                        {
                            details += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast)
                    {
                        // Shoutcast alone
                        details += shoutcast;
                    }
                    trackTitle = details + ")";
                }

                // Include URL if needed
                if (currentAudioItem.isRemote())
                {
                    title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + currentAudioItem.uri;
                }
                else
                {
                    title = trackTitle;
                }
            }
            else
            {
                String url = currentAudioItem.uri;
                if (url != null && url.length() > 0)
                {
                    title = currentAudioItem.uri;
                }
            }
        }
        // The listening_to wrapper is applied once, at the end, and only to a non-empty text.
        title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return title;
    }

    /**
     * Final step of a metadata fetch: clears the running task and pending item at once, then on
     * the handler's thread swaps the progress dialog for the info dialog, resetting the scroll
     * offset and marking the dialog as shown.
     */
    void updateTrackInfo(final AudioItem item, final LoadResult result)
    {
        metadataTask = null;
        pendingTrackItem = null;

        // Call back into UI thread to replace the progress dialog with the info dialog
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removed rather than dismissed, so the next fetch builds a fresh progress
                    // dialog.
                    removeDialog(3);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }

    }

    /**
     * Turns a fetch result into the dialog fields. Without a result the playlist title is shown
     * alone; with one, a non-empty song title is appended after a blank line and the shoutcast
     * field lists status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are always cleared, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcast, title;
        if (result == null || result == LoadResult.empty())
        {
            // No metadata: just use playlist title
            title = item.title;
            shoutcast = "";
        }
        else
        {
            // The platform line separator joins the lines.
            String lineEnd = System.getProperty("line.separator");

            // Concat the track title with the metadata title, if we have the latter
            if (result.getSongTitle().length() > 0)
            {
                // Worked case: item title Station and song title Tune give Station, two line
                // separators, then Tune.
                title = item.title + lineEnd + lineEnd + result.getSongTitle();
            }
            else
            {
                title = item.title;
            }

            // A status other than 0 reads as online.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineEnd
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineEnd
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineEnd
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineEnd
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Handles the options menu. Repeat items need a playlist; shuffle items apply the mode and
     * still fall through to the superclass, as does every id left unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;

            case R.id.shuffle_mode_on:
            {
                // User set mode: shuffle on; the superclass still gets the item
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                // User set mode: shuffle off; the superclass still gets the item
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.share:
            {
                // Build the message out of the active track info
                String msg = "";
                // Worked case: the service plays a remote stream titled Radio, so the text is the
                // listening_to string for Radio, a space and the stream uri. With no track in the
                // service the selected playlist item is described instead, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Nothing playing, so use the selected playlist track
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we got a blank message, use the app title
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
            }
            break;

            case R.id.stop:
            {
                // Send stop command to service
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.refresh:
            {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            default:
            {
                handled = false;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Ticks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // shuffleMode submenu item is selected for shuffle mode
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        SubMenu shuffleSubMenu = null;
        if (shuffleModeMenu != null)
        {
            shuffleSubMenu = shuffleModeMenu.getSubMenu();
        }
        if (shuffleSubMenu != null)
        {
            MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleSubMenuItem != null)
            {
                shuffleSubMenuItem.setChecked(true);
            }
        }

        // repeatMode submenu item is selected for repeat mode
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        SubMenu repeatSubMenu = null;
        if (repeatModeMenu != null)
        {
            repeatSubMenu = repeatModeMenu.getSubMenu();
        }
        if (repeatSubMenu != null)
        {
            MenuItem repeatSubMenuItem = null;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                // default sits above OFF, so any other mode ticks the off item.
                default:
                case OFF:
                    repeatSubMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    repeatSubMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatSubMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                    break;
            }
            if (repeatSubMenuItem != null)
            {
                repeatSubMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type set by requestWriteStorageAndSet; on a grant the sound
     * is set for the pending track, on a refusal nothing happens, and other codes go to the
     * superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }

        // No unfulfilled permission requests remain.
        pendingRequestType = pendingRequestTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Back from the write settings page: with the right now granted and a request still
            // pending, continue with the storage step; without it, drop the request.
            if (canWriteSettings())
            {
                if (pendingRequestType != -1
                        && pendingRequestTrack != -1)
                {
                    requestWriteStorageAndSet(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Reconciles each playlist track's cache state with the files on disk and with what the
     * service is playing, in the background, and redraws the rows afterwards if anything changed.
     * activity must be assigned before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio51932 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task, a false result or a missing list leaves the rows alone.
            Boolean resultOk = (Boolean)result;
            if (!isCancelled() && resultOk && activity.recyclerView != null)
            {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
            }
        }

        @Override
        protected final Object doInBackground(Object[] task)
        {
            Playlist playlist = activity.playlist;
            boolean result = false;

            /* Sync the cache states with the playlist and the player */

            if (playlist != null && activity.audioCacheService != null)
            {
                // The two cache settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCacheAvailable();
                boolean autocacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays some other playlist, currentAudioItem is the empty
                    // item, so no row counts as the current track.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalTracks = activity.playlist.size();
                    // Stops early when cancelled; each changed state sets result so onPostExecute
                    // knows to redraw.
                    for (int i = 0; i < totalTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cache = activity.audioCacheService.getItem(uri);
                                // A pinned entry is marked not downloaded when caching is off or
                                // its file is gone; a present file leaves it untouched.
                                if (cache.pinned)
                                {
                                    // Reset if the file is no longer in the cache dir
                                    if (!(cachingEnabled && activity.hasCachedFile(cache.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Set to downloaded if in cache dir; else, reset back to none
                                    if (cachingEnabled && activity.hasCachedFile(cache.fileName))
                                    {
                                        // With caching on and the file present, an unpinned
                                        // DOWNLOADED entry is confirmed; otherwise it falls back
                                        // to NONE, and either way result is set.
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cache.state;
                                // With auto download on, a queued downloadable non-live track is
                                // started here; this does not set result.
                                if (autocacheEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    // Not playing any more, so stop the track
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // Marking a track STOPPED that is still flagged playing or
                                    // streaming but is no longer the service's current track of
                                    // this playlist counts as a change.
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left alone when stopped.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // We don't know what's playing, if anything
                    int totalTracks = activity.playlist.size();
                    // Without the service only the file checks run; no play state is touched.
                    for (int i = 0; i < totalTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cache = activity.audioCacheService.getItem(uri);
                                if (cache.pinned)
                                {
                                    // Reset if the file is no longer in the cache dir
                                    if (!(cachingEnabled && activity.hasCachedFile(cache.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Set to downloaded if in cache dir; else, reset back to none
                                    if (cachingEnabled && activity.hasCachedFile(cache.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return new Boolean(result);
        }
    }

    /**
     * Fills in the track info fields of the activity and shows the track info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
    	final Audio51932 activity;
    	final AudioItem item;
	
    	TrackInfoCallback(Audio51932 audio51932, AudioItem item2) {
    		activity = audio51932;
    		item = item2;
    	}
	
    	@Override
    	public final void onTrackInfo(TrackInfo trackInfo) {
    		activity.removeDialog(3);
    		activity.stopLabelBlink();
    		activity.trackInfoTitle = item.title;		
    		if (trackInfo != null) {
    			activity.trackInfoArtist = trackInfo.artist;
    			activity.trackInfoAlbum = trackInfo.album;
    			activity.trackInfoYear = trackInfo.year;
    		} else {
    			activity.trackInfoArtist = "";
    			activity.trackInfoAlbum = "";
    			activity.trackInfoYear = "";
    		}
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.trackInfoScrollY = 0;
    		activity.showingTrackInfo = true;
    		activity.showDialog(2);
    	}
    }

    /**
     * Closes the progress dialog and tells the user that no track info could be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Audio51932 activity;
	
    	TrackInfoErrorRunnable(Audio51932 audio51932) {
    		activity = audio51932;
    	}
	
    	@Override
    	public final void run() {
    		// Posted on the handler when there is no item to fetch; removes the progress dialog
    		// and shows a long toast.
    		activity.removeDialog(3);
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
