/*
 * Runs a playlist screen for a set of audio tracks. It shows the tracks in a RecyclerView, drives
 * playback through a bound AudioService, and reflects the service's state in the seek bar,
 * play/pause buttons, title text and shuffle/repeat indicators. Expandable playlists load through
 * Audio51693_PlaylistManager: this activity starts it with a LOAD, EXPAND or SAVE intent, and the
 * result returns as a local broadcast. PlaylistManagerReceiver then takes the playlist from the
 * manager's static handoff and reconciles it with the service. onStart binds the service and
 * registers three local receivers, and onStop saves, unbinds and unregisters them. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the displayed and the service
 * playlists.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * The activity is its own click, track-click and track-context-menu listener. The buttons and the
 * PlaylistAdapter built in refreshAdapter therefore call straight back into the methods below.
 */
public class Audio51693 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Static and shared by every instance of this activity. It is used only by isParentReachable.
	 */
	@NonNull
	private static AndromoActivity.ParentChecker androidHelper = new AndromoActivity.ParentChecker();
	/**
	 * Main list of track items
	 */
	private Playlist playlist;
	/**
	 * Holds -1 until onCreate looks the id up. It is used for the share text when no track
	 * description can be built, as in "listening to" plus the app name.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) while permission
	 * dialogs or the system settings screen are open. The next field holds the matching track
	 * position. Every cancel, denial and completion path resets both to -1, and onActivityResult
	 * replays the request only when neither is -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestPosition = -1;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	@NonNull
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a rapid second message replaces the text of the
	 * one on screen instead of queueing a new toast behind it.
	 */
	private Toast toast = null;
	/**
	 * These are defaults until applyTheme replaces them. accentColor tints the primary controls
	 * and the active mode indicators, and tintColor tints the indicators when shuffle or repeat is
	 * off.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * bindRequested marks a bindService call that has not been undone yet. Together they stop
	 * onStart and playTrack from binding twice, and they tell onStop whether unbindService must be
	 * called.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * All of these flags are true here. Each one decides whether its context-menu entry is added
	 * and whether the matching handler in onContextItemSelected does anything.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Stays null until serviceConnection connects, and is set back to null in onDestroy. Callers
	 * check it directly or through isPlayingCurrentPlaylist before use.
	 */
	@Nullable
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. Several context actions fall back to startService intents for
	 * AudioCacheService when this is null.
	 */
	@Nullable
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	@Nullable
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	@Nullable
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop clear it so the next lookup finds
	 * the view again, and updatePlaybackUi treats a null view as a reason to reload the
	 * now-playing text.
	 */
	@Nullable
	private TextView titleView;
	private boolean titleBlinkVisible = false;
	/**
	 * The last text passed to setTrackTitle, kept even when no view exists. It is saved across
	 * recreation and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	@Nullable
	private String statusText;
	/**
	 * Created while the activity is constructed, so it posts to the main looper. Track-info
	 * results and fallbacks are posted through it so that dialog changes happen on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * This field and the trackInfo strings below hold the contents of the track info dialog.
	 * setTrackInfo fills them, onSaveInstanceState stores them and onCreate restores them, so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before
	 * showDialog(TRACK_INFO_PROGRESS_DIALOG), read by onPrepareDialog to start the fetch, and
	 * cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so that reads on the UI thread see writes made from other threads. hasNewHtml
	 * compares a live item's uri with this value to decide whether to run the stream info fetch or
	 * show empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding by the playlist manager. It decides
	 * between loading and building directly in onCreate, and it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once by
	 * refreshAdapter or onServiceConnected, whichever first finds both a playlist and a bound
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Found in onCreateOptionsMenu only when needRefresh is set. While it is null,
	 * updateRefreshItem records the request in progressWhenReady instead of showing progress.
	 */
	@Nullable
	private MenuItem refreshMenuItem;
	/**
	 * Both flags are saved in instance state, so a refresh spinner requested before recreation
	 * reappears once the menu is rebuilt.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;
	boolean showingTrackInfo;
	@Nullable
	private PlaylistLoader cacheConnectionTask;
	/**
	 * updatePlaybackUi looks this up again each time it runs, and onStop clears it. Code that runs
	 * between those points, such as progressRunnable and the receivers, checks it for null.
	 */
	@Nullable
	private SeekBar seekBar;
	@Nullable
	private TextView currentTimeView;
	@Nullable
	private TextView totalTimeView;
	@Nullable
	private ImageButton playButton;
	@Nullable
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private SyncCacheTask syncTask;

	/**
	 * Ids for the legacy managed-dialog API: showDialog creates each dialog in onCreateDialog and
	 * fills it in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Returns "audio_event": the literal is lower-cased and the suffix appended.
	 */
	@NonNull
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other value throws
	 * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	@NonNull
	private String getTypeLabel(int type) {
		int labelResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResId);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * as JSON. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast to
	 * PlaylistManagerReceiver, and the refresh item shows progress until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evriren.bestapp.Audio51693.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio51693_PlaylistManager.class);
		// The builder carries the key, the current shuffle and repeat modes from preferences, and
		// the class name as id. It reaches the manager through the static setter below, not
		// through the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio51693/playlist_413469_341420_51693";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// Handed over before startService so the EXPAND action has the builder's key, modes and
		// id.
		Audio51693_PlaylistManager.setLoadedPlaylist(builder.build());

		// Only resource ids travel in the intent; the manager reads the arrays itself.
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio51693_track_files);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio51693_track_titles);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio51693_track_descriptions);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio51693_track_types);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51693_playlist.json");
		// Asking for a save after expansion writes the JSON file, so later LOAD requests in
		// onCreate and onRestart have something to read.
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// hideRefreshItem undoes this when PLAYLIST_EXPANDED arrives, when an ERROR broadcast
		// carries ERROR_EXPANDING, or in onStop.
		updateRefreshItem();
	}

	/**
	 * Asks the manager to read the saved JSON playlist. maxAgeMillis is passed through unchanged:
	 * onCreate passes a day or 0, and onRestart passes a day. The reply is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evriren.bestapp.Audio51693.PlaylistManager.action.LOAD", null,
				this, Audio51693_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51693_playlist.json");
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A named preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys. The list scroll
	 * position lives separately in the activity's own getPreferences file.
	 */
	@Nullable
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.evriren.bestapp.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, which defaults to OFF. valueOf either returns a constant or
	 * throws IllegalArgumentException for an unknown name, so the playlist, service and OFF
	 * fallbacks below apply only when prefs is null.
	 */
	@NonNull
	private Playlist.RepeatMode getRepeatMode() {
		@Nullable SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. Preferences
	 * win over the playlist and service values whenever they are available.
	 */
	@NonNull
	private Playlist.ShuffleMode getShuffleMode() {
		@Nullable SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Applies the mode to the service playlist, the displayed playlist, the indicator and
	 * preferences, in that order. commit writes synchronously, so a getRepeatMode call right after
	 * this returns the new mode. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		@Nullable SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF uses the plain icon in tintColor. ONE_TRACK uses the repeat-one icon in accentColor, and
	 * ALL_TRACKS uses the plain icon. For these three modes the setColorFilter after the switch is
	 * the last filter applied, so it is the one left on the view. The default branch sets its own
	 * filter and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		@Nullable ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses tintColor. SHUFFLE keeps the current drawable and only
	 * switches to accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		@Nullable ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes through the getters so that stored preferences decide what the indicators
	 * show.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Turning shuffle on reshuffles the displayed playlist. The service's playlist is reshuffled
	 * only when its order differs from the displayed one, so a service list that already matches
	 * keeps the same order. Switching back to SEQUENTIAL only changes the mode field and does not
	 * reorder either list here.
	 */
	private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffleMode, @Nullable String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!list.hasSameOrder(playlist)) {
						list.shuffle();
					}
				} else {
					list.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Builds the share or status text. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". A remote item also gets a space and its uri appended. With no
	 * title the uri alone is used. An empty result is returned as "" without the listening_to
	 * wrapper, so callers can detect it and substitute the app name.
	 */
	@NonNull
	private String describeItem(@Nullable AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackDescription = title;
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument. Back
	 * presses and touches outside the dialog reach only cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the code and position first, because the rationale dialog, the system prompt and
	 * onRequestPermissionsResult all run after this returns. If WRITE_EXTERNAL_STORAGE is already
	 * granted, the ringtone is set at once and the pending fields are cleared.
	 */
	private void handleRingtoneRequest(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// User confirmed OK to request permission
										ActivityCompat.requestPermissions(Audio51693.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// User canceled request to save file
									default:
										pendingRequestCode = -1;
										pendingRequestPosition = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							// User canceled request to save file
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
							}
						});
			} else {
				// The request code (1, 2 or 3) comes back unchanged in onRequestPermissionsResult,
				// which maps it to the ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already exists
			switch (requestCode) {
				case 1:
					setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}

	/**
	 * Used when Settings.System.canWrite is false. It opens the system write-settings screen with
	 * request code 50, and onActivityResult checks the permission again and replays
	 * handleRingtoneRequest with the stored code and position.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User confirmed OK to request permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app rather than
								// the general list.
								intent.setData(Uri.parse("package:com.evriren.bestapp"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// User canceled request to save file
							default:
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					// User canceled request to save file
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
					}
				});
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, item not a
	 * live stream, and telephony present when the type is TYPE_RINGTONE. The first failure shows a
	 * toast and stops. If all pass, the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void setRingtoneForType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLive()) {
						String msg =
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text survives into
	 * onSaveInstanceState and the next updatePlaybackUi.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String trackTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(trackTime);
		}
	}

	private void setTotalTime(String trackTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(trackTime);
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(@Nullable String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as every listener; later calls only
	 * swap the playlist. The scroll position saved by savePlaybackState is restored next. An
	 * autoplay request is consumed here only when the service is already bound; otherwise
	 * onServiceConnected handles it.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio51693));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		@Nullable SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean alreadyLoaded;
			if (autoPlayTrack >= 0) {
				alreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !alreadyLoaded). A paused service already holding this playlist is not
				// restarted.
				if (audioService.isStopped() || audioService.isPaused() && !alreadyLoaded) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when the service was busy and nothing started, so a later playlist
				// reload does not jump to that track.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				alreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !alreadyLoaded) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True only when the service is playing this screen's playlist. Most UI updates depend on it,
	 * so playback started from another playlist does not drive this screen's controls.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Marks the position on the displayed list and hands the whole playlist to the service. It
	 * then sends the play action with the index through startService, which keeps the service
	 * running after unbind. The recyclerView must already exist, because its adapter is read
	 * without a null check.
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
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi treat the title as missing and
			// reload the now-playing text for the new track.
			titleView = null;
			// Binding here covers a click that arrives before onStart's bind has connected. Once
			// bound, the UI can refresh at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * When the service plays this playlist and has a track, the seek bar's max is the duration and
	 * its progress is the position, both in the units the service returns. A position or duration
	 * of -1 shows as 0:00. While playing, progressRunnable is scheduled one second later. In every
	 * other case the controls reset to the no_track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded only when no view is cached, no text is stored, or the
					// text is no_track, so an error message or stream title already shown is not
					// overwritten on every refresh.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String currentTime;
					if (pos != -1) {
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. Only user drags seek, and only while the
				// service plays this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
	 * Unlike updatePlaybackUi, this leaves the total time and title untouched.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
	 * service plays this playlist, so a true argument for another playlist still shows Play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Tint the playback controls; -1 takes the color from the toolbar theme
	private void applyTheme(int toolbarColor) {
		// When -1 is passed and toolbar_theme resolves to 0, accentColor keeps its previous value,
		// which starts as the field default.
		if (toolbarColor == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, styleId));
			}
		} else {
			accentColor = toolbarColor;
		}
		// tintColor starts equal to accent and is replaced by the theme's secondary colour, which
		// is derived from accentColor, whenever a toolbar style resolves.
		tintColor = accentColor;
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, styleId), accentColor);
		}
		// The views are looked up directly instead of through the cached fields, because
		// applyTheme runs from onCreate before those fields are set.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
	}

	/**
	 * Below API 23 this always returns true; from API 23 on it asks Settings.System.canWrite. A
	 * false result makes the context menu go through requestWriteSettings first.
	 */
	private boolean canWriteSettings() {
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
		   Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none. A false
	 * result hides the ringtone menu entry and makes setRingtoneForType refuse TYPE_RINGTONE.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		@Nullable TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the
	 * service maps the cache file name to a path, and the file is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens unless both the service and the loaded playlist exist. A service with no
		// playlist simply receives the loaded one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service list is not the displayed one but represents the same playlist,
				// the service's current track is located in the loaded list. The stored index is
				// trusted only if it still points at the service's current item. Otherwise the
				// item is searched for, then its uri. For example, if the service index 3 now
				// holds a different item, indexOf may find the current item at 5.
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						// A service playing a different playlist keeps it; the loaded list is not
						// handed over.
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the loaded list leaves the loaded list's own
					// selection unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the loaded list and its rows reflect
				// playing or paused before the swap.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Negative positions, which an adapter can report for a row no longer bound, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id encodes the row position; onContextItemSelected decodes both. The info entry is
	 * added only for a non-null item, and the ringtone entry only when hasTelephony is true.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * On connect the UI refreshes first, and the title blinks if this playlist is paused.
	 * Playlists are then reconciled: if the service holds the same playlist, its object replaces
	 * the displayed one together with its current index and state; if the service list is null or
	 * empty, this screen's playlist is given to it. A different non-empty service playlist is left
	 * alone. Any pending autoplay runs last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on the activity and the service share one Playlist object, so
						// index and mode changes made by either side are seen by both.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the service reference is stored, then the shared cache file is set and the
	 * screen's own cache file is loaded and merged into it. Disconnecting clears the bound flag
	 * and the loader task field.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentItem("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio51693_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheConnectionTask = null;
		}
	};

	/**
	 * Uses the same static handoff as expandPlaylist, so the playlist must be set before
	 * startService. The manager writes the JSON file and replies with PLAYLIST_SAVED, which the
	 * receiver ignores.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evriren.bestapp.Audio51693.PlaylistManager.action.SAVE", null,
				this, Audio51693_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME", "Audio51693_playlist.json");
		Audio51693_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the first fully visible row, or 0 when there is none (for example an empty list), in
	 * the activity-private preferences that refreshAdapter reads back. The playback state and
	 * current index are added only when a playlist exists. Nothing is written before layoutManager
	 * is created in onCreate.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			@Nullable SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * False for a null uri and for the uri stored in lastBadHtml. For example, with lastBadHtml
	 * "u" a live item with uri "u" skips the stream info fetch and shows empty info.
	 */
	private boolean hasNewHtml(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are created once per id and cached by the activity. removeDialog discards
	 * the cached progress dialog, so the next showDialog builds a fresh one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text views and scroll view. Both the OK button and cancel clear
				// showingTrackInfo, which stops the scroll position from being saved.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				// Cancelling the spinner cancels the running fetch and drops the pending item, so
				// a late result does not open the info dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							// Don't keep the pending item lying around in
							// case the dialog is dismissed.
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				dlg = progressDialog;
				break;

			default:
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	/**
	 * Runs before every showDialog. For the info dialog it fills each section and hides the
	 * heading, divider and text of any empty field. For the progress dialog, preparing is what
	 * starts the fetch for pendingItem.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleTextView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting delays the scroll until after layout; a scroll applied
								// before the text is measured would be clamped to the top.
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
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				// Live items run StreamInfoTask unless hasNewHtml rejects the uri, in which case
				// empty info is shown at once. Asset items read a file descriptor from the APK
				// assets. Any other item runs StreamMetadataTask on its uri. The result callbacks
				// receive the item so showTrackInfo can label it.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask metadataTask = new StreamInfoTask(new Audio51693StreamInfoCallback(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, LoadResult.empty());
						return;
					}
					pendingItem = item;
					Audio51693TrackInfoReceiver infoListener = new Audio51693TrackInfoReceiver(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed by the playlist folder when there is one.
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio51693TrackInfoFallback(this, item));
							}
							return;
						}
					}
					StreamMetadataTask infoTask = new StreamMetadataTask(infoListener);
					trackInfoTask = infoTask;
					infoTask.execute(new String[]{item.uri});
					return;
				}
				// Reached when pendingItem is null; an error runnable is posted instead of
				// starting a fetch.
				if (mainHandler != null) {
					mainHandler.post(new Audio51693TrackInfoError(this));
				}
				break;

			default:
				// Do nothing
		}
	}

	/**
	 * LoadResult.empty() is compared by reference, so only that exact object counts as no result.
	 * With a result, a non-empty song title is added under the item title after a blank line, and
	 * the shoutcast text becomes five lines. Artist, album and year are always cleared, and the
	 * description always comes from the item.
	 */
	private void setTrackInfo(AudioItem item, LoadResult result) {
		String shoutcast;
		if (result != null && result != LoadResult.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + eol + eol + result.getSongTitle() : item.title;
			// A nonzero status shows the online status line. One line each follows for
			// listeners, peak, max and bitrate.
			shoutcast = getString(result.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + eol
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + eol
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + eol
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The fetch state is cleared at once. Removing the spinner, filling the fields and showing the
	 * info dialog are posted to mainHandler so they run on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, result);
					// A new result always opens at the top; only a restored dialog reuses a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reschedules itself every second while the service reports playing and stops once it does
	 * not. updatePlaybackUi starts the chain. A position of -1 shows as 0:00.
	 */
	@Nullable
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible. The timing comes from
	 * BlinkTimer. A tick before the view is cached does nothing.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ?
						android.view.View.VISIBLE : android.view.View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Acts only once currentTimeView has been found, and then forces the view visible, so stopping
	 * halfway through a blink never leaves the time hidden.
	 */
	void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED parses the
	 * state name with valueOf, so it must be a PlaybackState constant, then sets buttons, blinking
	 * and progress and redraws the rows. POSITION_CHANGED moves the seek bar.
	 * NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows its message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// A track from another playlist; leave this playlist alone
				return;
			}
			String trackTitle;
			if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
				intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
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
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				trackTitle = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes no_track. While the service is stopped, the
				// title is blanked instead unless it already reads no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if (!"com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evriren.bestapp.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the playlist from the manager's static handoff, reapply the
	 * preference modes, reconcile with the service and refresh the list. Only LOADED saves again
	 * and restores blinking. NOT_LOADED falls back to expanding, and EXPANDED or an expansion
	 * error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, and && binds tighter than ||. The
				// result is true when a service exists and either has no playlist or holds one
				// that is the same playlist as the displayed one. A null service gives false,
				// which guards the audioService calls below.
				boolean serviceIsCurrent = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio51693_PlaylistManager.getLoadedPlaylist();
				if (localPlaylist != null) {
					// Modes stored in preferences override whatever the loaded file carried.
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (serviceIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsCurrent = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio51693_PlaylistManager.getLoadedPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (serviceIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			} else if (!"com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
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
	 * Reads owner's playlist and services on a background thread and reconciles each cached item
	 * with the disk and with playback. Pinned items whose file is missing, or that are not
	 * available offline, lose their downloaded flag. Unpinned DOWNLOADED items are flagged again
	 * or reset to NONE. With the audio service bound, QUEUED items are downloaded when
	 * auto-download allows, PLAYING or STREAMING marks move off tracks that are not current, and
	 * the current track gets STREAMING, PLAYING or PAUSED.
	 */
	final class SyncCacheTask extends AsyncTask<Void, Boolean, Boolean> {

		Audio51693 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean itemChanged = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean offlineAllowed = CacheSettings.isCacheAvailable();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and isPlayingItem is only ever used together with isCurrent.
					AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// The loop checks isCancelled for each item, so cancelling the task in onStop
					// ends the scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlayingItem = item.isSameTrack(currentItem);
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (!(offlineAllowed && owner.cachedFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setDownloaded(url, false);
										itemChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (offlineAllowed && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setDownloaded(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									itemChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										owner.audioCacheService.downloadItem(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isPlayingItem)) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}
							if (isCurrent && isPlayingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									itemChanged = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (offlineAllowed && owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (offlineAllowed && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setDownloaded(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								itemChanged = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return itemChanged;
		}

		/**
		 * The list is redrawn only when the scan changed something and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean resultChanged) {
			if (!isCancelled() && resultChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * A real toolbar colour becomes the controls' background. The accent value is passed to
	 * applyTheme, where -1 means take the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// Save the toolbar color in case we need it later
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			@Nullable LinearLayout page = (LinearLayout) findViewById(R.id.music_controls);
			if (page != null) {
				page.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(accentColor);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@NonNull
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio51693_activity_title);
	}

	@NonNull
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@NonNull
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return androidHelper.isReachable(this, "material");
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
	 * The controls stub must be inflated before the buttons are looked up, because they live in
	 * the music_controls layout. Passing -1 to setInflatedId lets the inflated root keep the id
	 * from its own layout. The playlist is then either requested from the manager or built
	 * directly, and the theme colours are applied last.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio51693_activity_title);

		ViewStub playbackLayout = (ViewStub) findViewById(R.id.music_controls);
		if (playbackLayout != null) {
			playbackLayout.setLayoutResource(R.layout.music_controls);
			playbackLayout.setInflatedId(-1);
			if (playbackLayout.inflate() == null) {
				playbackLayout.setVisibility(View.GONE);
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

		@Nullable ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		@Nullable ImageButton repeatIndicator =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// Later code dereferences recyclerView without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no app name id has been looked up yet.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo;
		// A restored track-info dialog or a restored pending fetch sets gettingTrackInfo. That in
		// turn makes loadPlaylist use a max age of 0 instead of a day.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		@Nullable Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// With the manager idle, an expandable playlist is requested with LOAD and arrives by
		// broadcast, while a fixed one is built from resources right here. While the manager is
		// already loading or expanding, only the flags are set on a fresh launch, and the running
		// job's broadcast supplies the playlist.
		if (!Audio51693_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio51693_track_types, R.array.Audio51693_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A stored list up to a day old is accepted unless track info is being restored
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio51693/playlist_413469_341420_51693";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio51693_track_files,
						R.array.Audio51693_track_titles, R.array.Audio51693_track_descriptions,
						R.array.Audio51693_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio51693_track_types, R.array.Audio51693_track_files);
			}
			if (Audio51693_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds AudioService with the START action; BIND_AUTO_CREATE creates the service for the
	 * binding. The receivers are registered only when their fields are null, and onStop nulls them
	 * after unregistering. The final updatePlaybackUi usually runs before the service connects and
	 * shows the no-track state until onServiceConnected refreshes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evriren.bestapp.Audio51693.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding.
	 * unbindService runs whenever a bind was requested, even one that has not connected yet. The
	 * cached views are dropped because they may be looked up again after onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio51693_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Restarted by onServiceConnected after onStart binds again while playback is paused.
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any track-info fetch so its callback cannot open a dialog on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Checks the submenu entries that match the modes from getShuffleMode and getRepeatMode; any
	 * unknown repeat mode falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
			if (shuffleMenu != null) {
				int menuId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatMenu = repeatModeMenu.getSubMenu();
			if (repeatMenu != null) {
				int menuId;
				@NonNull Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				@Nullable MenuItem item = repeatMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item stays only when needRefresh is set. If progress was requested before the
	 * menu existed, progressWhenReady starts it now that the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu_) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu_);

		if (shareActionEnabled) {
			@Nullable MenuItem shareItem = menu_.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu_.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu_.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu_.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu_, false);
	}

	// Shows progress on the refresh item, or defers it until the item exists
	private void updateRefreshItem() {
		// Expanding the action view shows the refresh progress; the request is deferred while the
		// item is null.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared as well, so a menu created later does not start progress that
	 * is no longer wanted.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Refresh saves the scroll position and forces an expansion. The repeat entries act only when
	 * a playlist exists. The shuffle entries always apply but return false, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.repeat_mode_all:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			// The share text prefers the service's now-playing text plus a remote uri. Without a
			// service track it describes the displayed list's current item, and the last fallback
			// is "listening to" plus the app name. For example, "Song" from a remote uri "u" gives
			// the listening_to text for "Song" followed by " u".
			case R.id.share:
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item_ = audioService.getCurrentItem();
					if (item_ != null && item_.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += item_.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent textIntent = new Intent("android.intent.action.SEND");
				textIntent.setType("text/plain");
				textIntent.putExtra("android.intent.extra.TEXT", description);
				startActivity(textIntent);
				consumed = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent_ = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent_);
				}
				consumed = true;
				break;

			default:
				consumed = false;
				break;
		}
		if (!consumed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Code 50 comes back from the write-settings screen opened by requestWriteSettings. If the
	 * permission is now granted, the stored ringtone request is replayed; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingRequestPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the current playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and Next go to the service only when it plays this playlist. Otherwise they
	 * only move the local selection and redraw the rows, without starting playback.
	 */
	@Override
	public void onClick(View view_) {
		if (view_ != null) {
			int id = view_.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				@NonNull Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * The item id carries the row position and the group id the action. An id of -1 goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 is the track-info entry added in onCreateTrackContextMenu. It is handled before the
		// switch and always consumes the click.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingItem = audioItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;
		}
		// Groups 1 to 3 check canWriteSettings first and otherwise route through the system
		// settings screen. Every handled group returns true even when its guard blocks the action.
		switch (groupId) {
			// Set as ringtone
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				return true;

			// Set as notification sound
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				return true;

			// Set as alarm sound
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				return true;

			// Share
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String description = describeItem(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}

			// Download and play
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// The play intent carries the index, playlist id, manager prefix, optional
						// title and a PendingIntent that reloads the playlist file, and the cache
						// service fires it once the download finishes. Each PendingIntent gets a
						// fresh IdGenerator request code; with flags 0, a repeated code and
						// matching intent would return the existing PendingIntent with its old
						// extras.
						int notificationId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio51693_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evriren.bestapp.extra.TITLE", title);
						}
						Intent loadIntent = Audio51693_PlaylistManager.createLoadIntent(this,
								"Audio51693_playlist.json");
						playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}

			// Download
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				return true;
			}

			// Cancel download
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}

			// Start or play track
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause track
			case 16:
				// Pause and Stop act only when the row is the service's current track in this
				// playlist, so they cannot interrupt playback of another list.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;

			// Stop track
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;

			// Rewind track
			case 18: {
				// On the service's current track, Rewind seeks to 0 and clears the cached
				// progress. On any other row it only clears the stored progress, which needs the
				// cache service. The rows are redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Delete cached file
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.evriren.bestapp.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Codes 1 to 3 match those used by handleRingtoneRequest. An empty grantResults, which Android
	 * returns when the request is interrupted, or a denial does nothing. The pending fields are
	 * cleared on every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}

	/**
	 * Only expandable playlists reload. A stored EXPANDED status expands again, SAVED loads with a
	 * one-day max age, and any other status leaves the current playlist in place.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio51693_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saving here keeps the scroll position and playback state even if the process is killed
	 * before onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The keys must match those read back in onCreate. The scroll offset is taken from the live
	 * dialog only while it is showing; otherwise no offset is written, and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The flag stays true until the next onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

}
