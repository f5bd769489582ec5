/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous and next buttons,
 * a seek bar, shuffle and repeat toggles, and per-track context actions such as ringtone,
 * notification or alarm sound, sharing, track info and cache downloads. Playback runs in a bound
 * AudioService: onStart binds it and registers local broadcast receivers, onServiceConnected
 * reconciles the activity's playlist with the service's, and the receivers then refresh the
 * controls as state, position and now-playing text change, until onStop undoes all of it. Loading,
 * saving and expanding the playlist go through intents to Audio51993_PlaylistManager, which takes
 * and returns the playlist through its static shared-playlist slot and reports by broadcast.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the local playlist
 * and the service's. Track info is fetched by an async task while dialog 3 shows progress, then
 * shown in dialog 2.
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
import android.graphics.Color;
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

import com.evriren.bestapp.AudioService.PlaybackState;
import com.evriren.bestapp.CacheItem.CacheState;
import com.evriren.bestapp.Playlist.AdvanceReason;
import com.evriren.bestapp.Playlist.PlaylistBuilder;
import com.evriren.bestapp.Playlist.PlaylistSource;
import com.evriren.bestapp.Playlist.RepeatMode;
import com.evriren.bestapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio51993 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" component.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Reused by showToast, which only changes its text, so repeated messages go through one Toast
	 * object instead of a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Foreground tint for the play, pause, previous and next buttons, the title and the time
	 * labels; applyToolbarTheme replaces this starting value, and onCreate calls it with
	 * Color.WHITE.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarTheme sets
	 * it to primaryColor and then to the theme's secondary color when the toolbar theme resolves.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * True while dialog 2 (track info) is meant to be on screen; saved in instance state, and
	 * while it is set onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private int toolbarColor;
	private PlaylistLoader serviceHolder;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or unbind; serviceBindRequested is
	 * set as soon as bindService is called, so together they stop onStart from binding twice and
	 * let onStop unbind a connection still in progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * These five flags gate both which context-menu and options-menu entries are created and
	 * whether a chosen entry is acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Set by cacheServiceConnection; where audioCacheService is null, the download, delete and
	 * cache-sync paths fall back to intents for AudioCacheService or skip their work.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private View trackInfoView;
	/**
	 * The six trackInfo strings are what onPrepareDialog puts into dialog 2; a null or empty value
	 * hides that section. They are filled by showTrackInfo and survive recreation through instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; saved as a parcelable so the fetch restarts in
	 * onPrepareDialog after recreation, and cleared once a result or failure is handled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task, cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Url of the last stream-info request that TrackLoadCallback.onError recorded;
	 * isTrackInfoChanged compares against it so that url is not fetched again, and it is saved in
	 * instance state.
	 */
	volatile String lastBadHtml;
	private PlaylistCacheTask infoTask;
	/**
	 * Whether the tracks must be expanded through the playlist manager; decides between loading
	 * and building the playlist in onCreate, and drives saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit auto-play index is waiting, refreshAdapter or onServiceConnected
	 * starts track 0 and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	/**
	 * Vertical scroll of dialog 2's description, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Refresh menu item, kept only when needRefreshAction is true; refreshInProgress records a
	 * spinner request made before the menu existed, so onCreateOptionsMenu can show it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate looks the id up through AppInfo; used to name the app in share text.
	 */
	int appNameId = -1;
	/**
	 * While a permission step is pending, permissionRequestCode holds the sound kind (1 ringtone,
	 * 2 notification, 3 alarm) and permissionRingtoneType holds the playlist index of the chosen
	 * track; both return to -1 when the flow ends.
	 */
	private int permissionRequestCode = -1;
	private int permissionRingtoneType = -1;

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
	 * refreshAdapter or onServiceConnected, whichever has both a playlist and the service first.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * The control views below are looked up lazily by their setters and set to null in onStop or
	 * playTrackAt so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// true while the blinking current time is hidden
	private boolean currentTimeHidden = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the current-time label between visible and invisible to mark a paused track;
	 * started when the service reports Paused and stopped by resetTitleBlink or onDestroy.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag tracks the label's visibility so the next tick reverses it.
				currentTimeHidden = !currentTimeHidden;
			}// if
		}// run
	});

	// moves the seek bar along while a track is playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			// Posts itself again after 1000 ms only while the service is playing, so the loop ends
			// on its own after pause or stop; a position of -1 from getPosition shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}// else
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}// if
				}// if
			}// if
		}// run
	};

	/**
	 * Builds the share and now-playing text from an item's title, album, artist and year, joining
	 * whichever are present. For example, title "A", album "B" and year "2000" give "A (B, 2000)",
	 * and title "A" with only artist "C" gives "A (C)". Without a title the url alone is used. A
	 * null item gives an empty text.
	 */
	private String getNowPlayingText(AudioItem item) {
		// The javadoc above covers the text format.
		if (item == null) { return ""; }

		String result = "";
		String title = item.title;
		if (title != null && title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && (album.length() > 0);
			boolean hasArtist = artist != null && (artist.length() > 0);
			boolean hasYear = year != null && (year.length() > 0);
			if (hasAlbum || hasArtist || hasYear) {
				result = title + " (";
				if (hasAlbum) {
					result += album;
					if (hasArtist) { result += ", " + artist; }
					if (hasYear) { result += ", " + year; }
				} else if (hasArtist) {
					result += artist;
					if (hasYear) { result += ", " + year; }
				} else if (hasYear) {
					result += year;
				}
				result += ")";
			} else {
				result = title;
			}
			// For a remote item the uri follows the text after a space, so a shared message
			// carries the stream's address.
			if (item.isRemote()) {
				if (result.length() > 0) { result += " "; }
				result += item.uri;
			}
		} else {
			String url = item.uri;
			if (url != null && url.length() > 0) { result = item.uri; }
		}
		// An empty result stays empty rather than being wrapped, which lets callers such as the
		// share handlers substitute the app name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Registered in onStart for the two result actions SetRingtoneService broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.evriren.bestapp.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

	// request permission to save ringtone
	private void requestRingtonePermission(int type, int index) {
		// The pair is stored because onRequestPermissionsResult receives only the request code and
		// the dialog callbacks receive no arguments; type also serves as that request code, so 1,
		// 2 and 3 reach the matching case there.
		permissionRequestCode = type;
		permissionRingtoneType = index;
		// Storage permission is needed because SetRingtoneService is handed the item to write out;
		// with it already granted the sound is set at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted and must be requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog with rationale.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// the result arrives in onRequestPermissionsResult
										ActivityCompat.requestPermissions(Audio51993.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Refusing or dismissing the rationale ends the flow, so
										// the pending pair is cleared and later results for other
										// codes are not confused with it.
										permissionRequestCode = -1;
										permissionRingtoneType = -1;
								}// switch

							}// onClick
						},  // dialogClickListener
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
							}
						}
				);
			}
			else {
				// No rationale is necessary. The result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Permission granted
			switch (type) {
				// Maps the menu group number to the RingtoneManager type, e.g. 2 becomes
				// TYPE_NOTIFICATION; any other value does nothing and the pair is still cleared.
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}// switch
			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}// else


	}// requestRingtonePermission

	// asks the user to allow changing system settings, needed to set a ringtone
	private void requestWriteSettingsPermission(int type, int index) {
		// The pair is kept through the trip to the system settings screen so onActivityResult can
		// resume with requestRingtonePermission.
		permissionRequestCode = type;
		permissionRingtoneType = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 50 is the one onActivityResult checks for on
								// return; the package uri opens the settings page for this app.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evriren.bestapp"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
						}// switch
					}// onClick
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				}
		);
	}// requestWriteSettingsPermission

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index and a non-live
	 * item, and for TYPE_RINGTONE a device with telephony; each failure shows a toast and returns,
	 * and success starts SetRingtoneService with the item, the playlist's folder and the type.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}// else
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}// if
					// hasPhone reports true when no TelephonyManager is available, so only devices
					// that report PHONE_TYPE_NONE are refused here.
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}// if
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}// if
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}// if
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}// if
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}// setRingtoneFromItem

	/**
	 * Only TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of these three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}// switch
		} else {
			resId = R.string.alarm_sound;
		}// else
		return getString(resId);
	}// getRingtoneTypeName

	// with default max age
	private void loadPlaylistWithMaxAge(long max) {
		// Asks the playlist manager service to load the saved JSON file, passing the max age in
		// milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast to PlaylistManagerReceiver.
		Intent intent = new Intent("com.evriren.bestapp.Audio51993.PlaylistManager.action.LOAD", null, this, Audio51993_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51993_playlist.json");
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
		startService(intent);
	}

	// fills the track info fields from a stream's status
	private void showTrackInfo(AudioItem item, LoadResult result) {
		String allText = "";
		// The result is compared by reference with what LoadResult.empty() returns, so only null
		// or that object skips the status lines.
		if (result != null && result != LoadResult.empty()) {
			final String newLine = System.getProperty("line.separator");
			// When the stream reports a song title it goes under the track title after a blank
			// line, e.g. "Station", empty line, "Current Song".
			trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title);
			allText += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
			allText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
			allText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
			allText += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
			allText += getString(R.string.metadata_bitrate, result.bitrate);
		} else { trackInfoTitle = item.title; }
		// Artist, album and year are cleared so values left from an earlier file track do not show
		// up under a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = allText;
		trackInfoDescription = item.description;
	}// showTrackInfo

	// replaces the progress dialog with the track info dialog
	void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
		// Clearing these first means a later cancel of dialog 3 finds no task to cancel, and
		// onSaveInstanceState stops saving the item as pending.
		trackInfoTaskRef = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Posting defers the dialog swap to the handler's thread, after the task callback that
			// called this method returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog goes first, then the fields are filled and the scroll
					// reset before showDialog(2), because onPrepareDialog reads those fields while
					// showing it.
					removeDialog(3);
					showTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isTrackInfoChanged(item.uri);
				}// run
			});// Runnable
		}// if
	}// showTrackInfoDialog

	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; its which argument tells them apart, as the callers'
		// switches show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}// showPermissionDialog

	private void showToast(String message) {
		// Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode pass
		// null to change modes silently.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}// if
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}// if
		}// if
	}// showToast

	/**
	 * SEQUENTIAL shows the shuffle icon in accentColor, SHUFFLE keeps the current drawable in
	 * primaryColor, and any other mode falls back to the inactive look.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}// switch
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}// if
	}// updateShuffleIcon

	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			// The local list is changed first, and shuffled when SHUFFLE is chosen.
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}// if
		}// if
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}// else
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when there is no local list or hasSameOrder
			// reports a different order from the local one, so a list already shuffled just above
			// is not shuffled a second time.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}// if
		}// if
		updateShuffleIcon(mode);
		// Stored under PLAYLIST_MODE with commit, which writes synchronously, so getShuffleMode
		// reads the new mode at once.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}// if
		}// if
		if (message != null && message.length() > 0) {
			showToast(message);
		}// if
	}// setShuffleMode

	/**
	 * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in primaryColor; the filter set at the end overrides any set inside the
	 * switch.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}// switch
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}// if
	}// updateRepeatIcon

	private void setRepeatMode(RepeatMode mode, String message) {
		// The service is updated before the local list and the stored REPEAT_MODE, so a track
		// ending in between already follows the new mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}// if
		if (playlist != null) {
			playlist.repeatMode = mode;
		}// if
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}// if
		}// if
		if (message != null && message.length() > 0) {
			showToast(message);
		}// if
	}// setRepeatMode

	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}// updateModeIndicators

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service is playing this activity's playlist;
		// playback of another playlist leaves the play button visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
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
	}// updatePlayPauseButtons

	private boolean cacheFileExists(String fileName) {
		// Needs the cache service bound and a non-empty file name; the path comes from getItemPath
		// and existence is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}// cacheFileExists

	// hands the new playlist to the audio service, keeping its current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is done until the service is connected; the PlaylistManagerReceiver handlers
		// call this with each newly loaded or expanded list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a list that does not match the current local one but is
				// the same playlist as the new one, the service's current track is carried over; a
				// different playlist in the service is left untouched by the early return.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}// if
					// The service's index is kept if it still points at the item being played;
					// otherwise the item is looked up in the new list, first by identity and then
					// by uri. Example: the service plays item X at index 3 and X sits at index 5
					// in the new list, so 5 becomes the new current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) { index = newPlaylist.indexOfUri(currentItem.uri); }
						} else {
							index = -1;
						}// else
					}// if
					if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
				}// if
				// The playback state is copied so the new list reports the same state as the one
				// it replaces, then the service receives the new list with startIndex reset to 0.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}// if
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}// if
	}// syncServicePlaylist

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}// getHandleCustomWindowColor


	private void savePlaylistToFile() {
		// The playlist is placed in the manager's shared slot before startService so the service
		// finds it when it handles SAVE; completion is broadcast as PLAYLIST_SAVED.
		Intent intent = new Intent("com.evriren.bestapp.Audio51993.PlaylistManager.action.SAVE", null, this, Audio51993_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51993_playlist.json");
		Audio51993_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// An empty playlist carrying the key, modes and id is shared, and the resource arrays of
		// files, titles, descriptions and types are passed by id for the manager to expand and
		// then save.
		Intent intent = new Intent("com.evriren.bestapp.Audio51993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51993_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.key = "Audio51993/playlist_413469_341420_51993";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio51993_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51993_track_files);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51993_track_titles);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51993_track_descriptions);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51993_track_types);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51993_playlist.json");
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshAction.
		showRefreshAction();
	}// expandPlaylist

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}// if
		// The adapter is created once and only handed the new playlist afterwards, which keeps the
		// RecyclerView's adapter instance stable.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51993));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}// if
		}// else
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Restores the first fully visible row that savePlaybackState stored in this
			// activity's preferences.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}// if
		}// if
		if (playlist != null && audioService != null) {
			// An explicit auto-play index wins over autoPlayPending. Playback starts only if the
			// service is stopped, or paused on another playlist (&& binds tighter than ||), so a
			// track paused in this same playlist is not restarted. The index is cleared whether or
			// not it played.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}// if
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}// if
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}// if
			}// else
			autoPlayPending = false;
		}// if
	}// refreshAdapter

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, unlike getPreferences used for the list position, which is
		// private to this activity class.
		return getSharedPreferences("com.evriren.bestapp.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		RepeatMode mode;
		if (preferences != null) {
			// A missing key yields OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw IllegalArgumentException. The playlist and service fallbacks are
			// reached only if the preferences object is null.
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			mode = null;
		}// else
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}// if
			if (audioService != null) {
				return audioService.getRepeatMode();
			}// if
			mode = RepeatMode.OFF;
		}// if
		return mode;
	}// getRepeatMode

	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		ShuffleMode mode;
		if (preferences != null) {
			// Same scheme as getRepeatMode: a missing key yields SEQUENTIAL and an unknown stored
			// name throws.
			mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}// else
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}// if
			if (audioService != null) {
				return audioService.getShuffleMode();
			}// if
			mode = ShuffleMode.SEQUENTIAL;
		}// if
		return mode;
	}// getShuffleMode

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, e.g. an empty list, and is stored as 0 so
			// refreshAdapter scrolls to the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}// if
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The playback state and current track are stored only when a playlist
						// exists; nothing is written when layoutManager is null.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}// if
					editor.commit();
				}// if
			}// if
		}// if
	}// savePlaybackState

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds this playlist, whether or not it is playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From Android 6.0 (API 23) writing system settings needs a user grant checked with
		// Settings.System.canWrite; earlier releases always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}// if
		return true;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshAction() {
		// With the menu item present, its action view is expanded and nothing is left pending;
		// without it, the request is kept in refreshInProgress for onCreateOptionsMenu.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// the menu is not ready yet, show it once it is
			pending = true;
		}// else
		refreshInProgress = pending;
	}// showRefreshAction

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}// if
		refreshInProgress = false;
	}// hideRefreshAction

	private void updatePlayerControls() {
		// The seek bar is looked up again each call since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Active path: the service holds this playlist, so the bar takes the track's duration
			// as its max and the current position, the updater loop starts if playing, and user
			// drags seek the service.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is unset or shows no_track, so text set
					// by the broadcast receiver is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}// if
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}// else
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the once-a-second seekBarUpdater loop; it stops itself once the
						// service is no longer playing.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}// if
				} else {
					seekBar.setProgress(0);
				}// else
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, so the updater's own setProgress calls do
						// not move playback.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}// if
							setCurrentTimeText(TimeFormatter.format(progress));
						}// if
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}// if
			// Idle path: no service or another playlist, so the controls go back to their empty
			// state and the list is redrawn to drop any playing marker.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}// if
		}// if
	}// updatePlayerControls

	void resetTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			// Stopping alone could leave the label hidden mid-blink, so it is also made visible.
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}// if
	}// resetTitleBlink

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitleText(String text) {
		// statusText mirrors the title text; it is saved in instance state and compared with
		// no_track to decide when the title may be replaced or cleared.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51993_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	private void applyToolbarTheme(final int primaryIn) {
		int primary = primaryIn;
		// Color.WHITE stands for "use the toolbar theme's foreground color"; if the toolbar_theme
		// attribute does not resolve, primaryColor keeps its previous value.
		if (primary == Color.WHITE) {
			int themeStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeStyleId != 0) {
				primary = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeStyleId));
				primaryColor = primary;
			}// if
		} else {
			primaryColor = primary;
		}// if
		accentColor = primaryColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			// The accent is the theme's secondary color, with primaryColor as the fallback handed
			// to getSecondaryColor.
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
		}// if

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}// if

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}// if


		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}// if

		TextView currTime = (TextView) findViewById(R.id.time_current);
		if (currTime != null) {
			currTime.setTextColor(primaryColor);
		}// if

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}// if

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}// if

		// Shuffle and repeat start in the accent tint; updateModeIndicators later moves the active
		// one to primaryColor.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}// if

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}// if

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}// if
	}// applyToolbarTheme

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// -1 means no background color was supplied, so the control bar keeps its current
		// background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}// if
		}// if
		applyToolbarTheme(foregroundColor);
	}// onToolbarSwatchReady


	@Override
	protected boolean isParentReachable() {
		// Reachability depends only on the shared checker's answer for "material".
		boolean componentIsEnabled = sParentChecker.isReachable(this, "material");
		boolean reachable = componentIsEnabled;
		return reachable;
	}// isParentReachable

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. With the grant given and a
		// pending pair stored, the flow continues to the storage-permission step; without the
		// grant it ends and the pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
					requestRingtonePermission(permissionRequestCode, permissionRingtoneType);
				}// if
			} else {
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}// else
		}// if
		super.onActivityResult(requestCode, resultCode, data);
	}// onActivityResult

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same LocalBroadcastManager registers and unregisters all three receivers in onStart
        // and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51993_activity_title);

		// The music controls are inflated from their stub before any button lookups, because play,
		// pause, prev, next, shuffle and repeat live in that layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			if (v == null) { musicControls.setVisibility(View.GONE); }
		}// if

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
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

        // The layout must supply R.id.recycler; later code such as playTrackAt and the receivers
        // calls recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (appNameId == -1) { appNameId = AppInfo.getAppNameId(this); }

        // restore state
        boolean trackInfoPending;
        // trackInfoPending is true if dialog 2 was showing or a fetch was under way, and is used
        // below to pick the playlist's max age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }// if
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }// else

        // initialize
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity, e.g. on
        // rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }// if

        autoPlayPending = false;
        // If the manager is not already busy, an expandable list is loaded from its saved file and
        // any other list is built directly from the resource arrays. If it is busy, only the flags
        // are set and the result arrives by broadcast once onStart registers the receiver.
        if (!Audio51993_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51993_track_types, R.array.Audio51993_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // don't expire the playlist while track info is being shown
                long msMaxAge = showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylistWithMaxAge(msMaxAge);
            }// if
            else {
		        PlaylistBuilder builder = new PlaylistBuilder(this);
		        builder.key = "Audio51993/playlist_413469_341420_51993";
		        PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio51993_track_files, R.array.Audio51993_track_titles, R.array.Audio51993_track_descriptions, R.array.Audio51993_track_types);
		        resourceBuilder.source = PlaylistSource.AUTOMATIC;
		        resourceBuilder.shuffleMode = getShuffleMode();
		        resourceBuilder.repeatMode = getRepeatMode();
		        resourceBuilder.id = getClass().getName();
		        playlist = resourceBuilder.build();
                refreshAdapter();
            }// else
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51993_track_types, R.array.Audio51993_track_files);
                needRefreshAction = playlistExpandable;
            }// if
            if (Audio51993_PlaylistManager.isExpanding(this)) { showRefreshAction(); }
        }// else

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

	    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) { displayRotation = display.getRotation(); }

	    // Color.WHITE makes applyToolbarTheme take the toolbar theme's foreground color.
	    applyToolbarTheme(Color.WHITE);
    }// onCreate

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it on each
			// show and onSaveInstanceState reads its scroll position.
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag so the dialog is not restored
								// after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3: // getting track info
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog cancels the running fetch and removes
							// the dialog so a later showDialog(3) builds a fresh one.
							if (trackInfoTaskRef != null) {
								trackInfoTaskRef.cancel(true);
								trackInfoTaskRef = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}// if
						}
					});
					return dialog;
				}
			default:
				return super.onCreateDialog(id);
		}// switch
	}// onCreateDialog

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced to always show in the toolbar with its own icon; with sharing
		// disabled it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}// if
			}// if
		} else { menu.removeItem(R.id.share); }

		// The refresh item survives only for expandable playlists; refreshMenuItem is stored so
		// showRefreshAction can expand it, and a spinner requested earlier is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}// if
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh); }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}// onCreateOptionsMenu


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, playback state and current index so refreshAdapter can restore
        // the scroll position.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider line and text are shown together when the value is
		// non-empty and hidden together otherwise; a missing title shows track_has_no_title.
		if (id == 2) { // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					boolean okay = trackInfoTitle != null && trackInfoTitle.length() > 0;
					String text = okay ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(text);
				}// if

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}// if
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}// if

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}// if
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}// if

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}// if
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}// if

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}// if
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}// if

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the dialog has laid out its new
							// text; trackInfoScrollY is 0 for a freshly opened dialog and the
							// saved value after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}// run
							});// Runnable
						}// if
					}// if
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}// if

			}// if
		} else if (id == 3) { // getting track info
			// Preparing dialog 3 starts the fetch suited to the item: a live stream queries stream
			// info, a bundled asset reads its file, and anything else reads the stream's metadata.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				if (item.type.isLive()) {
					// A live url that equals lastBadHtml, or is null, skips the network and goes
					// straight to dialog 2 with an empty result.
					if (!isTrackInfoChanged(item.uri)) { showTrackInfoDialog(item, LoadResult.empty()); } else {
					pendingTrackInfoItem = item;

					TrackLoadCallback listener = new TrackLoadCallback(this, item);
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTaskRef = task;
					task.execute(item.uri);
					}// else
				} else {
					pendingTrackInfoItem = item;

					TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);

					String from;
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTaskRef = task;
						try {
							String file = item.uri;
							if (playlist == null) { throw new IOException("Playlist not loaded"); }
							String folder = playlist.folder;
							// The asset path is the playlist folder plus the file name, e.g.
							// folder "music" and file "a.mp3" give "music/a.mp3"; an empty or null
							// folder leaves the file name alone.
							from = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(from);
							task.execute(assetFileDescriptor);
						} catch (IOException e) {
							// Opening the asset failed or no playlist was loaded, so the pending
							// state is cleared and ShowTrackInfoFallback is posted for the item.
							e.printStackTrace();
							trackInfoTaskRef = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoFallback(this, item));
							}// if
						}// catch
					} else {
						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTaskRef = task;
						from = item.uri;
						task.execute(from);
					}// else
				}// else
			} else {
				// Without a pending item there is nothing to fetch; the posted runnable removes
				// dialog 3 and shows an error toast.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}// if
			}// else
		}// if
	}// onPrepareDialog

	// stream info is not requested again for the url that last failed
	private boolean isTrackInfoChanged(String url) {
		// A null url returns false, so onPrepareDialog treats it like the remembered url and
		// fetches nothing.
		return url != null && !url.equals(lastBadHtml);
	}// isTrackInfoChanged

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {

				ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleModeMenu.findItem(itemId);
				if (modeItem != null) { modeItem.setChecked(true); }
			}// if
		}// if

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {

				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;


				// The repeat entry checked always follows the stored mode; an unmatched mode keeps
				// repeat_mode_off.
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
				}

				MenuItem modeItem = repeatModeMenu.findItem(itemId);
				if (modeItem != null) { modeItem.setChecked(true); }
			}// if
		}// if

		return super.onPrepareOptionsMenu(menu);
	}// onPrepareOptionsMenu

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was handled here; false passes it to the base class. Shuffle choices
        // apply the mode but leave the flag false, so the base class also receives them.
        boolean eventRegistered = false;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
        switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				eventRegistered = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				eventRegistered = false;
				break;
			case R.id.repeat_mode_off:

				// Repeat choices take effect only with a playlist loaded; otherwise they go to the
				// base class.
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					eventRegistered = true;
				} else {
					eventRegistered = false;
				}// else

				break;
			case R.id.repeat_mode_all:

				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					eventRegistered = true;
				} else {
					eventRegistered = false;
				}// else

				break;
			case R.id.repeat_mode_single:

				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					eventRegistered = true;
				} else {
					eventRegistered = false;
				}// else

				break;
            case R.id.refresh:
				// The list position and playback state are saved before the playlist is rebuilt by
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				eventRegistered = true;
                break;
            case R.id.share:
				{
				String message = "";
					// share the playing item
					if (audioService != null && audioService.hasTrack()) {
						String label = audioService.getNowPlayingText();
						boolean okay = label != null && label.length() > 0;
						okay = okay && (!label.equals(getString(R.string.no_track)));
						if (okay) { message = getString(R.string.listening_to, label); }
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (message.length() > 0) { message += " "; }
							message += currentItem.uri;
						}// if
					} else {
						// share the current selection instead
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							message = getNowPlayingText(playlist.getCurrentItem());
						}// if
					}// else
					String shareText = message.length() == 0
							? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : message;

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
					eventRegistered = true;
					}
				break;
            case R.id.goto_current_track:
				{ Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventRegistered = true;
				}
				break;
			case R.id.stop:
				{ if (audioService != null) {
					// Stopping goes through an intent with the service's stop action rather than a
					// direct call on the bound object.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}// if
				eventRegistered = true;
				}
				break;
			default:
				eventRegistered = false;
				break;
        }// switch
		if (!eventRegistered) {
			return super.onOptionsItemSelected(item);
		}// if
        return true;
    }// onOptionsItemSelected

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the local playlist to the service, then asks it to play the local current
            // index, or 0 without a playlist; a PLAYER_TYPE of 0 is sent with every play request
            // in this class.
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }// if
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }// if
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }// if
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go through the service;
            // otherwise only the local selection moves and the list is redrawn, without playback.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }// if
            } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }// if
            } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        } else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button below
			// cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
			}// switch
        }// if
    }

	@Override
	public void onTrackClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) { return; }
		playTrackAt(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// The group id carries the action and the item id carries the track index, which
		// onContextItemSelected reads back; the track-info entry appears only when the item
		// exists, the ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}// else

			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}// if

			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}// if

			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}// if

			if (shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}// if
		}// if
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackContextMenu; -1 goes to the base
		// class.
		int index = item.getItemId();
		if (index == -1) { return super.onContextItemSelected(item); }
		switch (item.getGroupId()) {
			case 1:
				// For each sound kind the write-settings grant is obtained first, then
				// requestRingtonePermission handles storage permission and the setting.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else { requestWriteSettingsPermission(1, index); }
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else { requestWriteSettingsPermission(2, index); }
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else { requestWriteSettingsPermission(3, index); }
					return true;
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// Shares the chosen track's text, or the app name when getNowPlayingText
					// returns empty; failures show a toast and the method still returns true
					// through the final statement.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(index);
						if (listItem != null) {
							String message = getNowPlayingText(listItem);
							if (message.length() == 0) {
								String appTitle = AppInfo.getAppName(this, appNameId);
								message = getString(R.string.listening_to, appTitle);
							}// if

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}// else
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}// else

					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						// Storing the item before showDialog(3) matters because onPrepareDialog
						// reads pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}// if
				}// if
				return true;
			case 11: // download + play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Each download gets its own request code from IdGenerator so separate
						// PendingIntents are not merged into one; the wrapped play intent carries
						// the track index, playlist id, manager prefix, title and a PendingIntent
						// for reloading the playlist.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent serviceIntent = new Intent("com.evriren.bestapp.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", currentPlaylist.id);
						}// if
						serviceIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX", Audio51993_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							serviceIntent.putExtra("com.evriren.bestapp.extra.TITLE", itemTitle);
						}// if
						Intent loadIntent = Audio51993_PlaylistManager.buildLoadIntent(this, "Audio51993_playlist.json");
						serviceIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound, download is called directly; otherwise
							// the same request is sent as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}// else
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}// else
					}// if
				}// if
				break;
			case 12: // download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Download-only applies to downloadable, non-live items, through the bound
					// service or a DOWNLOAD intent with AUTOPLAY false.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
							return true;
						}// if
						Intent downloadIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}// if
				}// if
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}// if
				}// if
				break;
			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // pause
				if (audioService != null && playlist != null) {
					// Pause and stop apply only when the service holds this playlist and the index
					// is its current track; auto-start is turned off before the command is sent.
					boolean pausingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (pausingCurrentList) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}// if
				}// if
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean stoppingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (stoppingCurrentList) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}// if
				}// if
				break;
			case 18: // rewind to the start
				if (audioService != null && playlist != null) {
					boolean dirty = false;
					// Rewind seeks the service to 0 when this is the current track and resets the
					// cached progress of the track's uri; a non-current track only has its cached
					// progress reset.
					boolean stoppingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (stoppingCurrentList) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}// if
						dirty = true;
					}// if
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						dirty = true;
					}// else if

					// The list is redrawn so the reset progress shows; if no redraw happens the
					// case falls to the final return true.
					if (dirty) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}// if
					}// if
				}// if
				break;
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletion uses the bound cache service or, without one, a DELETE intent
						// for the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}// else
						return true;
					}// if
				}// if
				break;
			default:
				return super.onContextItemSelected(item);
		}// switch

		return true;
	}// onContextItemSelected

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 were chosen by requestRingtonePermission; permissionRingtoneType
		// holds the track index to use. A denied grant does nothing, and the pending pair is
		// cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}// if
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}// if
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
				}// if
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}// switch
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}// onRequestPermissionsResult

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are rechecked: an EXPANDED status triggers a new expansion,
		// SAVED reloads the file with a one-day max age (86,400,000 ms).
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio51993_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}// if
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
			}// if
		}// if
	}// onRestart

	@Override
    protected void onStart() {
        super.onStart();

	    playbackType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the START intent creates the service if needed through
        // BIND_AUTO_CREATE.
        if (!serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }// if

	    // Each receiver is registered only when its field is null, and onStop nulls the fields
	    // after unregistering, so a receiver is registered at most once at a time.
	    if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
		    filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
		    filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
		    filter.addAction("com.evriren.bestapp.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) { localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
	    }// if

	    if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) { localBroadcastManager.registerReceiver(setRingtoneReceiver, filter); }
	    }// if

	    if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) { localBroadcastManager.registerReceiver(playlistManagerReceiver, filter); }
	    }// if

	    // Runs before the service connects as well; with audioService still null the controls show
	    // the idle state until onServiceConnected refreshes them.
	    updatePlayerControls();
    }

	@Override
    protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving.
            if (! Audio51993_PlaylistManager.isSaving(this)) { savePlaylistToFile(); }
        }// if
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}// if

	    // Unbinds when a bind was merely requested too, since bindService was called and must be
	    // balanced.
	    if (serviceBound || serviceBindRequested) {
		    unbindService(serviceConnection);
		    serviceBound = false;
		    serviceBindRequested = false;
	    }// if

	    if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
	    }// if

	    if (setRingtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		    setRingtoneReceiver = null;
	    }// if

	    if (playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }// if

        // The title view and seek bar references are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
	}

	protected void onToolbarSwatchReadyUnusedGuard() {
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch and clearing audioService stop late callbacks from working with
		// this activity's state after it is destroyed.
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}// if
		pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the flag.
		retainedInstance = true;
		Object custom = super.onRetainCustomNonConfigurationInstance();
		return custom;
	}// onRetainCustomNonConfigurationInstance

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);	}

	@Override
    protected void onResume() {
		super.onResume();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	    // The keys match those read back in onCreate; the scroll position is read from the live
	    // dialog only while it is showing.
	    if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }// if

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }// if
        }// if
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint() {}


	/**
	 * Set from the binder's serviceReference in onServiceConnected and cleared in onDestroy; null
	 * before the first connection, so most callers check it.
	 */
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is assumed to be a ServiceBinder whose reference points at the
            // AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();

            // A track already paused on this playlist makes the time label blink straight away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }// if

	        if (playlist != null && audioService != null) {
		        Playlist servicePlaylist = audioService.getPlaylist();
		        // If the service holds a non-empty list that is the same playlist, the activity
		        // adopts it; if the service has no list or an empty one, it is given the
		        // activity's list. A different non-empty list in the service is left as it is.
		        if (servicePlaylist != null && servicePlaylist.size() != 0) {
			        // Adopting the service's instance keeps both sides on one object, so selection
			        // and mode changes made here are seen by the service. setShuffleMode relies on
			        // this through hasSameOrder.
			        if (playlist.isSamePlaylist(servicePlaylist)) {
			            playlist = servicePlaylist;
			            audioService.startIndex = 0;
				        audioService.setAutoStart(false);

				        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.setPlaylist(servicePlaylist);
	                    }// if
			        }// if
		        } else {
			        audioService.setPlaylist(playlist);
			        audioService.startIndex = 0;
			        audioService.setAutoStart(false);
			    }// else

				// Pending auto-play runs here when the service connects after the playlist was
				// ready, the case refreshAdapter could not handle.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}// else if
            }// if

			updateModeIndicators();
        }// onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }// onServiceDisconnected

    };// ServiceConnection

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is told its current item file and loads and merges
            // this activity's cache data file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            String itemFileName = "audio_cache.dat";
            audioCacheService.setCurrentItem(itemFileName);
	        final String filename = "Audio51993_cache.dat";
	        audioCacheService.loadAndMerge(filename);
        }// onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHolder = null;
        }// onServiceDisconnected

    };// ServiceConnection

	private void playTrackAt(final int trackIndex) {
		// The local current index is set first so the adapter and service agree on which track is
		// selected.
		Playlist playlist = this.playlist;
		if (playlist != null) { playlist.setCurrentIndex(trackIndex); }

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing is played until refreshAdapter has
        // attached one.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	        audioService.setAutoStart(false);

	        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

	        trackTitleView = null;
	        // If the service is not bound yet, the play intent is also used to bind, and
	        // onServiceConnected refreshes the controls; when bound they are refreshed now.
	        if (!serviceBound) {
		        serviceBindRequested = true;
		        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	        } else { updatePlayerControls(); }
        }// if
    }// playTrackAt

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
		}// onReceive

    }// AudioCacheServiceReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the old local list, so the new list should replace it in the service.
                boolean reloadService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio51993.this.playlist));

                // retain repeat mode and shuffle mode from previous playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio51993_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

	                Audio51993.this.refreshAdapter();
	                Audio51993.this.updateModeIndicators();

	                // The freshly loaded list is saved back to file after it is shown.
	                Audio51993.this.savePlaylistToFile();
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();

					// Resumes the paused-time blinking if this playlist is the service's and it is
					// paused.
					boolean shouldBlink = audioService != null && isPlayingCurrentPlaylist();
					shouldBlink = shouldBlink && audioService.getPlaybackState() == PlaybackState.Paused;
					if (shouldBlink) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}// if
					}// if
                }// if
            } else if ("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
	        } else if ("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no file save is started here, since
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // spinner is always hidden.
                boolean reloadService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio51993.this.playlist));

                // retain repeat mode and shuffle mode from previous playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio51993_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
	                Audio51993.this.refreshAdapter();
	                Audio51993.this.updateModeIndicators();

	                if (reloadService) {
		                audioService.setPlaylist(playlist);
		                audioService.startIndex = 0;
	                }}// if
                Audio51993.this.hideRefreshAction();
            } else if ("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evriren.bestapp.Audio51993.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING affects the
                // screen by hiding the spinner.
                String status = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    if (error == PlaylistStatus.ERROR_SAVING) {
                    } else if (error == PlaylistStatus.ERROR_LOADING) {
                    } else if (error == PlaylistStatus.ERROR_EXPANDING) { Audio51993.this.hideRefreshAction(); }
                }// if
            }// if
        }// onReceive

    }// PlaylistManagerReceiver

	/**
	 * Each receiver field is non-null only between its registration in onStart and unregistration
	 * in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls do not follow it.
            if (! isPlayingCurrentPlaylist()) { return; }

            if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
                intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the bar and time to zero;
                    // Playing re-syncs all controls and restarts the updater; Paused starts the
                    // blinking; Stopped resets the controls and clears the title unless it shows
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }// if
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) { titleBlinker.start(); }
                        break;
                    case Stopped:
                        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) { setTrackTitleText(""); }
                        break;
                    default:
                }// switch
                // The list is redrawn after every state change so the row of the current track
                // shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }// if
            } else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is replaced by an empty title
                // when the service is stopped and the title is not no_track.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }// if
                } else { message = getString(R.string.no_track); }
                setTrackTitleText(message);
            } else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evriren.bestapp.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
                if (title != null) { setTrackTitleText(title); }
            }// if
        }// onReceive

    }// AudioServiceReceiver

	// brings the cache states of the playlist items in line with the files and the player
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Read throughout doInBackground and onPostExecute, so it must be set before execute.
		 */
		Audio51993 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With the service bound, cache entries are checked against both the files and the
			// player; without it, only against the files. The loops check isCancelled before each
			// item.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheAvailable();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist in the service, empty() makes no item count as
					// current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned item whose file is gone or whose storage is unavailable
								// is marked not downloaded; an unpinned DOWNLOADED item is
								// refreshed when its file exists and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}// if
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}// else
									changed = true;
								}// else if
								CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live items are
								// sent to the cache service to download.
								if (networkAvailable && state == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.downloadItem(audioItem.uri);
									}// if
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}// else if
							}// if
							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when neither.
							if (samePlaylist && isCurrent) {
								CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheState.STREAMING;
									} else {
										newState = CacheState.PLAYING;
									}// else
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}// if
									newState = CacheState.PAUSED;
								}// else
								activity.audioCacheService.setStatus(url, newState);
								changed = true;
							}// if
						}// if
					}// for
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									// Unbound path: pinned items with their file present, and
									// unpinned items not in DOWNLOADED, are skipped; every other
									// cached item is corrected and counted as a change.
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}// if
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}// if
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}// else
								}// else
								changed = true;
							}// if
						}// if
					}// for
				}// else
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}// else if
			// The flag tells onPostExecute whether any cache state changed.
			return new Boolean(changed);
		}// doInBackground

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only if states changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}// if
			}// if
		}// onPostExecute
	}// PlaylistCacheTask

    private String statusText;

    /**
     * Passed to StreamInfoTask by onPrepareDialog; holds the activity and the item so the result
     * reaches showTrackInfoDialog for the right track.
     */
    static final class TrackLoadCallback implements StreamInfoTask.Callback {
        final Audio51993 owner;
        final AudioItem item;

        TrackLoadCallback(Audio51993 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onResult(LoadResult result) {
            owner.showTrackInfoDialog(item, result);
        }

        @Override
        public final void onError(String path, int error) {
            // only error codes -3 and -1 keep the path
            switch (error) {
                case -3:
                case -1:
                    // A remembered path makes onPrepareDialog skip the network for that url next
                    // time and show the dialog with an empty result.
                    owner.lastBadHtml = path;
                    break;
            }
        }
    }

    /**
     * Posted by onPrepareDialog when dialog 3 is prepared without a pending item.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio51993 owner;

        TrackInfoErrorRunnable(Audio51993 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            // dialog 3 is shown while the track info is fetched
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}// class
