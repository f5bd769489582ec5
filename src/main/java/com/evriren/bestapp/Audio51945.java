/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback by binding to AudioService and sending it
 * action intents through startService. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio51945_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into title, seek bar and button updates, and only does so while the service is
 * playing this activity's playlist. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the activity's playlist and the service's. Receivers and the player binding are
 * set up in onStart and released in onStop.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio51945 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean showAds = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" style.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private SetRingtoneReceiver setRingtoneReceiver;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Asks for track 0 to start once both a playlist and the service are available.
	 * onServiceConnected and refreshList consume it and clear it. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * serviceBinding marks that bindService has been called, so onStart does not bind twice and
	 * onStop unbinds even before the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean startProgressWhenReady;
	private int toolbarColor;
	private MenuItem refreshItem;
	private String statusText;
	/**
	 * Volatile because it is compared in isNewHtml and may be read from task callbacks. It is
	 * saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects. No other shown code reads it.
	 */
	private PlaylistLoader serviceConnectionPending;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with the next field, this holds a pending ringtone, notification or alarm request
	 * while permission dialogs or the system settings screen are open. This field holds the
	 * request type (1, 2 or 3) and the next field holds the playlist index. -1 in both means
	 * nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionRequestCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * The initial value stays in place until applyThemeColors assigns a color from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * These switches gate both the context menu entries that are added and the handling in
	 * onContextItemSelected. The share action switch decides whether the toolbar share item is
	 * kept in onCreateOptionsMenu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted here from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	int appNameId = -1;
	/**
	 * The list index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * start. It takes priority over autoPlayPending and is reset to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These fields hold the track info dialog content between showTrackInfo, which fills them, and
	 * onPrepareDialog, which copies them into the views. They are saved in onSaveInstanceState so
	 * the dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is showing.
	 * onPrepareDialog reads it to choose a task, and it is cleared when the fetch ends or is
	 * cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;

	/**
	 * Builds "title (year, artist, album)" and drops empty parts. For example, title "T" with no
	 * year, artist "A" and album "B" gives "T (A, B)"; with none of the three it is just "T". When
	 * isRemote is true the URL follows after a space, and without a title only the URL is
	 * used. A non-empty result is wrapped in R.string.listening_to; a null item yields an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String track = item.title;
			if (track != null && track.length() > 0)
			{
				// Each part is placed only if present, in the order year, artist, album. For
				// example, year "1999" and artist "A" with no album gives "T (1999, A)".
				boolean hasYear = item.year != null && item.year.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				if (hasYear || hasArtist || hasAlbum)
				{
					nowPlaying = track + " (";
					if (hasYear)
					{
						nowPlaying += item.year;
						if (hasArtist)
						{
							nowPlaying += ", " + item.artist;
						}
						if (hasAlbum)
						{
							nowPlaying += ", " + item.album;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += item.artist;
						if (hasAlbum)
						{
							nowPlaying += ", " + item.album;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += item.album;
					}

					nowPlaying += ")";
				}
				else
				{
					nowPlaying = track;
				}

				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else
			{
				// With no title, a remote or local item is shown by its URI alone. If the URI is
				// also empty, the result stays empty and the caller falls back to the app name.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * The last step of the ringtone chain, which runs after write-settings access is confirmed. It
	 * stores the request so later callbacks can resume it. If storage access is already granted,
	 * it sets the sound at once. Otherwise it asks for WRITE_EXTERNAL_STORAGE, first showing a
	 * rationale dialog when Android says one is due. Either way, the outcome of the request
	 * arrives in onRequestPermissionsResult.
	 */
	private void requestStoragePermissionThenSave(int requestType, int ordinal)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionRequestCode = ordinal;

		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending type, which matches cases 1
									// to 3 in onRequestPermissionsResult. That method reads the
									// list index back from pendingPermissionRequestCode.
									ActivityCompat.requestPermissions(Audio51945.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Declining here clears the pending request, so a later
									// onActivityResult or permission result cannot resume it.
									pendingPermissionRequest = -1;
									pendingPermissionRequestCode = -1;
									break;

								default:
									pendingPermissionRequest = -1;
									pendingPermissionRequestCode = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
			}
		}
		else
		{
			// Types 1, 2 and 3 map to the ringtone, notification and alarm sound. Any other value
			// sets nothing and only clears the pending state.
			switch (requestType)
			{
				case 1:
					setRingtoneOrSound(ordinal, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(ordinal, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(ordinal, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionRequestCode = -1;
		}
	}

	/**
	 * Called when the player service connects. It takes the AudioService out of the binder, then
	 * makes the activity and the service agree on one playlist before any queued auto-play runs.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		/** Called when a connection to the Service has been established, with the IBinder of the
			communication channel to the Service. */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The reference may be dropped later, which is why the code below tests audioService
			// for null before each use.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the title, seek bar and buttons show
			// the service's state as soon as it binds.
			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// If the service already holds a non-empty playlist that isSamePlaylist as ours,
				// the activity adopts the service's instance so both share one current index and
				// state. If the service has no playlist or an empty one, ours is handed over. A
				// different non-empty playlist in the service is left alone.
				Playlist copy = audioService.getPlaylist();
				if (copy != null && copy.size() != 0)
				{
					if (playlist.isSamePlaylist(copy))
					{
						playlist = copy;

						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(copy);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Auto-play waits for this callback because playTrackAt needs the bound service.
				// Both flags are cleared after use so a later rebind does not start the track
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Both indicators are read from preferences, not from the service, so the saved modes
			// win after a rebind.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/** Called when a connection to the Service has been lost. */
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Called when the cache service connects. It keeps the service for the download, delete and
	 * progress actions in the context menu, then points it at its current cache item and merges
	 * this screen's cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		/** Called when a connection to the Service has been established, with the IBinder of the
			communication channel to the Service. */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentItem("audio_cache.dat");
			cacheService.loadAndMerge("Audio51945_cache.dat");
		}

		/** Called when a connection to the Service has been lost. */
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceConnectionPending = null;
		}
	};

	/**
	 * Flashes the elapsed-time label by flipping its visibility each time the timer runs. It is
	 * started when playback is paused and stopped by stopStatusBlink, which leaves the label
	 * visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar position while a track is playing.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}

			// A position of -1 means the service has no position yet. The label then shows "0:00"
			// instead of a formatted time.
			int realPosition = audioService.getPosition();
			if (realPosition != -1)
			{
				seekBar.setProgress(realPosition);
				setCurrentTimeText(TimeFormatter.format(realPosition));
			}
			else
			{
				seekBar.setProgress(realPosition);
				setCurrentTimeText("0:00");
			}

			// The runnable reposts itself every 1000 ms only while the service is playing, so the
			// loop ends by itself when playback stops. updatePlayerUi starts it again.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(seekBarUpdater, 1000L);
			}
		}
	};

	/**
	 * If it is available, load the playlist from disk.
	 * @param maxAge  the maximum allowable playlist age in milliseconds
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		// Loading runs in the playlist manager service. The result comes back as a PLAYLIST_LOADED
		// broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
		// resources instead.
		Intent intent = new Intent("com.evriren.bestapp.Audio51945.PlaylistManager.action.LOAD",
			null, this, Audio51945_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
			"Audio51945_playlist.json");
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	/**
	 * Called with a fetched result for the selected item. It clears the task bookkeeping at once,
	 * then posts the dialog work to the handler so views are touched on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog (id 3) is removed, not just dismissed, so the next
					// request builds a fresh one. The info dialog (id 2) is filled later by
					// onPrepareDialog from the fields set below.
					removeDialog(3);

					String shoutcast = "";
					String line = System.getProperty("line.separator");

					// An empty result shows only the item's title. Otherwise the stream's song
					// title is placed two line separators below the item title, followed by five
					// lines of online status, listener counts and bitrate. A status of 0 counts as
					// offline.
					if (result != null && result != LoadResult.empty())
					{
						trackInfoTitle = result.getSongTitle().length() > 0 ?
							item.title + line + line + result.getSongTitle() :
							item.title;
						shoutcast = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + line;
						shoutcast += getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + line;
						shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + line;
						shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + line;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those sections and shows only title, stream details and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL gets the shuffle icon in the dim color. SHUFFLE keeps its current icon with the
	 * accent color. Any other mode also falls back to the dim look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's, updates the indicator,
	 * saves the mode and optionally shows a toast. The activity's playlist is shuffled first, so
	 * the check below can skip a second shuffle when both already share one order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// Only reshuffle the service's playlist if it wasn't already shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is saved under PLAYLIST_MODE, the key getShuffleMode reads. commit writes it
		// synchronously, so an immediate getShuffleMode call sees the new value.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;

				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service before the playlist, so a running track picks up the new mode even when
	 * the activity has no playlist. The mode is saved under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE id. The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause is shown only when the caller reports playback and the service is playing this
	 * activity's playlist. If another screen's playlist is playing, this screen still shows Play.
	 * The buttons are looked up lazily, because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean play = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (play)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (play)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true when the URI is non-null and differs from lastBadHtml. onPrepareDialog uses it
	 * to decide whether a live stream's info is worth fetching or whether an empty result should
	 * be shown at once.
	 */
	private boolean isNewHtml(String newHtml)
	{
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * The first step for ringtone-type actions when the app cannot modify system settings. It
	 * keeps the request, then on OK opens the system screen for this package with request code 50.
	 * onActivityResult resumes with requestStoragePermissionThenSave once access is granted.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int ordinal)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionRequestCode = ordinal;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evriren.bestapp"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;
							break;

						default:
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionRequestCode = -1;
				}
			});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track when the
	 * service was already playing an equivalent playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				// Playlist.prepare is called before any comparison between the two lists.
				Playlist.prepare();
				// When the service's playlist does not match the activity's, the new list is used
				// only if it isSamePlaylist as the service's list. Otherwise the method returns
				// and the service keeps its own playlist.
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it still points at the item the service is
					// playing. If not, the current item is found in the new list by identity, then
					// by URI. For example, an old index of -1 with the playing item now at
					// position 5 gives 5.
					if (index == -1 ||
						!AudioItem.areSame(oldPlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is not found (-1) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied even when no index was restored, so the list rows
				// show the service's current state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast instance is kept and its text updated, so quick repeated shuffle or repeat taps
	 * change the visible message instead of stacking new toasts. Empty or null messages are
	 * ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no explicit toolbar text color. The accent is then taken from the
	 * toolbar theme's foreground, and if the theme attribute cannot be resolved, the earlier
	 * accent stays. The dim color is the theme's secondary color, or the accent when there is no
	 * toolbar theme.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				accentColor = toolbarTextColor;
			}
		}
		else
		{
			accentColor = toolbarTextColor;
		}

		dimColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
		}

		// The accent color goes to the transport buttons, title and time labels, and the dim color
		// to the shuffle and repeat indicators. Those two are later recolored by
		// updateShuffleIndicator and updateRepeatIndicator according to the current mode.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order: mounted external storage, a loaded playlist, a valid index and a non-live
	 * item. It then hands the item, the playlist folder and the RingtoneManager type to
	 * SetRingtoneService. Any failed check shows a long toast instead. getSoundTypeName puts the
	 * sound's name into the live-stream and no-storage messages.
	 */
	private void setRingtoneOrSound(int position, int type)
	{
		String status = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Disallow setting the ringtone on devices that don't have telephony.
						boolean isWiFi = !hasTelephony();
						if (isWiFi && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							// The item travels as an intent extra. The service reports back with
							// RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver
							// receives.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String duration)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(duration);
		}
	}

	/**
	 * The current index is set before checking the adapter and the service, so the list highlight
	 * moves even when playback cannot start yet. The track index is sent in the play intent. If
	 * the service is not bound, the same intent is also used to bind, and onServiceConnected then
	 * refreshes the UI.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

		if (item == null || audioService == null)
		{
			return;
		}

		// setAutoStart(false) and the explicit play intent make the service start the chosen index
		// instead of resuming on its own.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null,
			Audio51945.this, audioService.getClass());
		intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached title view makes updatePlayerUi look it up again and, because
		// trackTitleView is null, rewrite the title from the service's now-playing text.
		trackTitleView = null;

		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Lowercasing "Audio" gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Maps the three RingtoneManager types to user-facing names for toast messages. Any other type
	 * throws IllegalArgumentException. The shown callers pass only these three types.
	 */
	private String getSoundTypeName(int type)
	{
		String name;

		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText mirrors the visible title so other code can compare it with the no_track
		// string and so it survives instance-state saving. It is updated even when the view cannot
		// be found.
		statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays in the playlist manager service. The
	 * builder registers an empty descriptor (key, source, current modes, class name as id) as the
	 * manager's current playlist, and the intent carries the resource ids. SAVE_AFTER_EXPANDING
	 * makes the manager save the result as well. Completion arrives as PLAYLIST_EXPANDED, which
	 * stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evriren.bestapp.Audio51945.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio51945_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.key = "Audio51945/playlist_413469_341420_51945";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio51945_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio51945_track_files);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio51945_track_titles);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio51945_track_descriptions);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio51945_track_types);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
			"Audio51945_playlist.json");
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or swaps in the current playlist afterwards, then scrolls
	 * to the row saved by savePlaylistState. Auto-play then runs only if the service is stopped,
	 * or paused on a different playlist. For example, if the service is already playing another
	 * list, nothing starts. Either way the auto-play flags are cleared.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio51945));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		int listIndex = 0;
		// getPreferences is private to this activity, unlike getAudioPreferences, so the saved
		// scroll row is not shared with other screens.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file ("com.evriren.bestapp.AudioActivity") that holds the shuffle and
	 * repeat modes under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.evriren.bestapp" + ".AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved mode and defaults to OFF when none is stored. Enum.valueOf throws on a name
	 * that is not a RepeatMode constant. Because valueOf never returns null, the fallback chain
	 * below runs only when prefs itself is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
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
	 * Mirrors getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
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
	 * Saves the first fully visible row so refreshList can scroll back to it. NO_POSITION, for
	 * example with an empty list, is stored as 0. Nothing is saved while there is no layout
	 * manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate used across the UI and broadcast handling. Service state is only shown when the
	 * service's playlist isSamePlaylist as this activity's, so another screen's playback does not
	 * change these controls.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) there is no separate grant for writing system settings, so
	 * access counts as given.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present. Only a reported
	 * PHONE_TYPE_NONE blocks the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh menu item does not exist yet, startProgressWhenReady is set instead, and
	 * onCreateOptionsMenu starts the animation once the item has been created. The flag is also
	 * saved in instance state.
	 */
	private void startRefreshAnimation()
	{
		boolean startWhenReady = true;

		if (refreshItem != null)
		{
			startWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The seek bar's maximum is the track duration, and positions from the service
					// use the same units, so progress maps straight onto it. A duration of -1 is
					// shown as "0:00".
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten from the service only when the view is not cached,
					// nothing is shown yet, or the no_track placeholder is showing. This keeps
					// error messages and stream titles set by broadcasts in place.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String progressText = "0:00";

					int realPosition = audioService.getPosition();
					if (realPosition != -1)
					{
						progressText = TimeFormatter.format(realPosition);
						seekBar.setProgress(realPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(progressText);

					realPosition = audioService.getDuration();
					if (realPosition != -1)
					{
						progressText = TimeFormatter.format(realPosition);
					}
					else
					{
						progressText = "0:00";
					}
					setTotalTimeText(progressText);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is attached again on each refresh. Only touch-driven changes seek,
				// and only while this playlist is playing. Progress changes set in code (fromUser
				// false) are ignored, so updates from the service do not trigger a seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser)
					{
						if (!fromUser)
						{
							return;
						}
						if (audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// If the service is absent or playing another playlist, the controls are reset to
				// an idle state and the rows are redrawn, clearing any now-playing highlight.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent, so the service writes this activity's instance to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evriren.bestapp.Audio51945.PlaylistManager.action.SAVE",
			null, this, Audio51945_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
			"Audio51945_playlist.json");
		Audio51945_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Also makes the time label visible, so it does not stay hidden when the blink stops
	 * mid-cycle. Nothing happens before the label has been found.
	 */
	void stopStatusBlink()
	{
		if (blinkHelper != null && timeCurrentView != null)
		{
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A negative index, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onTrackClick(int listIndex)
	{
		if (listIndex < 0)
		{
			return;
		}

		playTrackAt(listIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id as the action code and its item id as the list index.
	 * onContextItemSelected reads both back. Group 6 is track info, 1 is ringtone (only on devices
	 * with telephony), 2 is notification sound, 3 is alarm sound and 4 is share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex)
	{
		if (playlist == null || !playlist.isValidIndex(listIndex))
		{
			return;
		}

		AudioItem item = playlist.getItem(listIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, listIndex, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, listIndex, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, listIndex, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, listIndex, 0,
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add(4, listIndex, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio51945_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean supports;

		supports = helper.isReachable(this, "material");

		return supports;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen. If access was granted
	 * and a request is still pending, the chain continues to the storage permission step.
	 * Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionRequestCode != -1)
					{
						requestStoragePermissionThenSave(pendingPermissionRequest, pendingPermissionRequestCode);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionRequestCode = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
	 * then ONE_TRACK, then ALL_TRACKS, then OFF. Prev and next go to the service when it is
	 * playing this playlist. Otherwise they only move the playlist's current index and redraw the
	 * rows, without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
				break;

			case R.id.play:
				if (audioService != null)
				{
					// Play hands the activity's playlist to the service before the intent, so it
					// resumes at the playlist's current index. Without a playlist, index 0 is
					// sent.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio51945.this, audioService.getClass());
					int i = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", i);
					intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio51945.this, audioService.getClass());

					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio51945.this, audioService.getClass());

					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio51945.this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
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
					Toast.makeText(Audio51945.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
						Audio51945.this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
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
					Toast.makeText(Audio51945.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				break;
		}
	}

	/**
	 * The item id carries the list index and the group id the action. NO_POSITION goes to the
	 * superclass. Track info (group 6) only records the item and shows the progress dialog;
	 * onPrepareDialog then starts the fetch. Groups 1 to 3 need write-settings access first, then
	 * storage access.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem i;
		int listIndex = item.getItemId();

		if (listIndex == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Track info
			case 6:
				if (playlist != null)
				{
					i = playlist.getItem(listIndex);

					if (i != null)
					{
						i.type.isLive();
						gettingTrackInfoItem = i;
						showDialog(3);
					}
				}
				break;

			// Ringtone
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSave(1, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, listIndex);
					}
				}
				return true;

			// Notification sound
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSave(2, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, listIndex);
					}
				}
				return true;

			// Alarm sound
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSave(3, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, listIndex);
					}
				}
				return true;

			// Share
			case 4:
			{
				if (!shareMenuEnabled)
				{
					// Breaking out when sharing is turned off ends at the final return true, so
					// the item still counts as handled.
					break;
				}

				Intent intent = null;

				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(listIndex);
					String toShare = null;
					int err = -1;

					if (playlistItem != null)
					{
						// An empty now-playing text, for example an item with neither title nor
						// URI, is replaced by "listening to" the app name.
						toShare = buildNowPlayingText(playlistItem);
						if (toShare.length() == 0)
						{
							toShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, toShare);
					}
					else
					{
						err = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, err, Toast.LENGTH_LONG).show();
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

				return true;
			}

			// Download and play when finished
			case 11:
				if (playlist != null)
				{
					i = playlist.getItem(listIndex);

					if (i != null && i.isDownloadable())
					{
						boolean isLive = i.type.isLive();

						if (!isLive)
						{
							// Separate request codes from IdGenerator keep the play PendingIntent
							// and the playlist-load PendingIntent from replacing each other. The
							// play intent carries the list index, playlist id, manager prefix and
							// title, so the cache service can start this track once the download
							// is done.
							int autoPlayRequestCode = IdGenerator.next();

							Playlist p = playlist;
							String track = i.title;
							Intent playIntent = new Intent("com.evriren.bestapp.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", listIndex);
							playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
							if (p != null)
							{
								playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio51945_PlaylistManager.getActionPrefix());
							if (track != null && !track.isEmpty())
							{
								playIntent.putExtra("com.evriren.bestapp.extra.TITLE", track);
							}
							Intent loadIntent = Audio51945_PlaylistManager.createLoadIntent(this,
								"Audio51945_playlist.json");
							playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this,
								autoPlayRequestCode, playIntent, 0);

							if (autoPlayIntent != null)
							{
								// When the cache service is bound, it is called directly.
								// Otherwise a DOWNLOAD intent with the same URI and auto-play
								// PendingIntent starts it.
								if (cacheService != null)
								{
									cacheService.download(i.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evriren.bestapp.extra.FROM_URI", i.uri);
									intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", true);
									intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;

			// Download
			case 12:
				// A plain download (group 12) skips live and non-downloadable items, just like
				// download-and-play, but sends no auto-play intent.
				if (playlist != null)
				{
					i = playlist.getItem(listIndex);

					if (i != null && i.isDownloadable())
					{
						boolean isLive = i.type.isLive();

						if (!isLive)
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(i.uri);
							}
							else
							{
								Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evriren.bestapp.extra.FROM_URI", i.uri);
								intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;

			// Cancel download
			case 13:
				if (playlist != null && cacheService != null)
				{
					i = playlist.getItem(listIndex);
					if (i != null)
					{
						cacheService.cancelDownload(i.uri);
					}
				}
				return true;

			// Play
			case 14:
			case 15:
				playTrackAt(listIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return true;

			// Pause
			case 16:
			{
				// Pause and stop (groups 16 and 17) act only when the service holds this playlist
				// and the chosen row is the current track. A row that is not playing does nothing.
				boolean samePlaylist;
				if (audioService != null)
				{
					if (playlist != null)
					{
						samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						samePlaylist = samePlaylist && playlist.isCurrentIndex(listIndex);
					}
					else
					{
						samePlaylist = false;
					}
				}
				else
				{
					samePlaylist = false;
				}

				if (samePlaylist)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						Audio51945.this, audioService.getClass());
					startService(pauseIntent);
				}

				return true;
			}

			// Stop
			case 17:
			{
				boolean samePlaylist;
				if (audioService != null)
				{
					if (playlist != null)
					{
						samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						samePlaylist = samePlaylist && playlist.isCurrentIndex(listIndex);
					}
					else
					{
						samePlaylist = false;
					}
				}
				else
				{
					samePlaylist = false;
				}

				if (samePlaylist)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Audio51945.this, audioService.getClass());
					startService(stopIntent);
				}

				return true;
			}

			// Stop and reset position
			case 18:
			{
				// For the current track, playback seeks to 0 and the cached progress is reset. For
				// any other row, only the cached progress is reset, which needs the cache service.
				// Rows are redrawn only if something was reset.
				boolean samePlaylist = false;
				boolean processed = false;
				if (audioService != null)
				{
					if (playlist != null)
					{
						samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						samePlaylist = samePlaylist && playlist.isCurrentIndex(listIndex);
						if (samePlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(listIndex), 0);
							}
							processed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(listIndex), 0);
							processed = true;
						}

						if (processed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;
			}

			// Delete
			case 19:
				if (playlist != null)
				{
					i = playlist.getItem(listIndex);

					if (i != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(i.uri);
						}
						else
						{
							Intent intent = new Intent("com.evriren.bestapp.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evriren.bestapp.extra.FROM_URI", i.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the views and control listeners, restores the track info and title state, and then
	 * picks where the playlist comes from. If the manager is already loading, the playlist stays
	 * null until its broadcast arrives. An expandable playlist is loaded from its saved file.
	 * Otherwise it is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio51945_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so lookups such as R.id.music_controls in
			// onToolbarSwatchReady still find it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean newInfoObtained = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means the info fetch was still running when state was saved. It sets
			// newInfoObtained, which forces the playlist reload below.
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				newInfoObtained = true;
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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Read only on a fresh start, so a restored activity does not auto-play the same track
			// again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		if (!Audio51945_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio51945_track_types, R.array.Audio51945_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				if (showingTrackInfo || newInfoObtained)
				{
					// A max age of 0 is used when track info is showing or being fetched.
					// Otherwise the saved file is accepted if it is younger than 24*60*60*1000 =
					// 86,400,000 ms, one day.
					loadPlaylistIfStale(0);
				}
				else
				{
					loadPlaylistIfStale(24 * 60 * 60 * 1000);
				}
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.key = "Audio51945/playlist_413469_341420_51945";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
					R.array.Audio51945_track_files, R.array.Audio51945_track_titles,
					R.array.Audio51945_track_descriptions, R.array.Audio51945_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			// While loading is already in progress, the expandable flag is worked out again only
			// on a fresh start, because a restored instance got it from the saved state above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio51945_track_types, R.array.Audio51945_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio51945_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adListLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adListLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take colors from the toolbar theme. onToolbarSwatchReady may
		// repaint them later with a real swatch color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info from an inflated layout. Its view is kept in trackInfoView so
	 * onPrepareDialog can fill it. Dialog 3 is an indeterminate progress dialog. Cancelling it
	 * stops the running info task and removes the dialog, so the next request creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int code)
	{
		Dialog dialog = null;
		switch (code)
		{
			case 2:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				}
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(code);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is set to show as an action both before and inside the repeated null
		// check. Only the inner block also sets the icon.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. If a refresh was requested
		// before the menu existed, the animation starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * Cancels any running info fetch and drops the service and item references before the
	 * superclass call, and stops the blink timer.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
		super.onDestroy();
	}

	/**
	 * Items not handled here go to the superclass. The shuffle items leave handled false, so the
	 * superclass also sees them after the mode has changed. The repeat items count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio51945.this, audioService.getClass());

					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshList can return to the same row
				// when PLAYLIST_EXPANDED arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				String toShare = "";

				// With a loaded track, the service's now-playing text is shared, followed by the
				// stream URI for remote items. Otherwise the playlist's current item is used, and
				// as a last resort "listening to" the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						toShare = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (toShare.length() > 0)
						{
							toShare += " ";
						}
						toShare += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					toShare = buildNowPlayingText(playlistItem);
				}
				if (toShare.length() == 0)
				{
					toShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The scroll position and playlist state are saved on every pause, so they are ready for the
	 * next refreshList.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Fills a dialog each time it is shown. For dialog 2 it copies the saved track info fields
	 * into the layout and hides each section whose value is empty. For dialog 3 it starts the task
	 * that fetches the info, and the result then reaches showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int code, Dialog dialog)
	{
		super.onPrepareDialog(code, dialog);

		switch (code)
		{
			case 2:
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}

				TextView trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfo != null)
				{
					// A null or empty title shows the track_has_no_title string instead.
					trackInfo.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoArtist);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null)
					{
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoAlbum);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null)
					{
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoYear);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null)
					{
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoShoutcast);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null)
					{
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoDescription);
						trackInfo.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has been laid out.
							// trackInfoScrollY is 0 for new info, or the saved offset after a
							// rotation.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null)
					{
						trackInfo.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				AudioItem info = gettingTrackInfoItem;

				if (info != null)
				{
					// Live streams are queried with StreamInfoTask only when isNewHtml accepts the
					// URI. Otherwise showTrackInfo runs at once with an empty result, giving the
					// title and description alone.
					if (info.type.isLive())
					{
						if (isNewHtml(info.uri))
						{
							gettingTrackInfoItem = info;

							Audio51945StreamInfoCallback streamInfoCallback = new Audio51945StreamInfoCallback(this, info);
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
							trackInfoTask = streamInfoTask;
							String[] params = { info.uri };
							streamInfoTask.execute(params);
						}
						else
						{
							showTrackInfo(info, LoadResult.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = info;
						Audio51945TrackInfoReceiver trackInfoCallback = new Audio51945TrackInfoReceiver(this, info);

						// Bundled assets are read from an AssetFileDescriptor. The path is the
						// playlist folder and the URI joined by "/". For example, folder "music"
						// and URI "a.mp3" give "music/a.mp3", and an empty folder gives just
						// "a.mp3".
						if (info.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = assetInfoTask;
							try
							{
								String folderPath = "";
								String filePath = info.uri;
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder))
								{
									folderPath += playlistFolder + "/";
								}
								String fullPath = folderPath + filePath;
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
								AssetFileDescriptor[] paramz = { assetFileDescriptor };
								assetInfoTask.execute(paramz);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the task is dropped and a
								// fallback runnable is posted instead, so the dialog is never left
								// waiting for a task that never ran.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Audio51945TrackInfoFallback(this, info));
								}
							}
						}
						else
						{
							StreamMetadataTask metaDataTask = new StreamMetadataTask(trackInfoCallback);
							trackInfoTask = metaDataTask;
							String[] params = { info.uri };
							metaDataTask.execute(params);
						}
					}
				}
				else
				{
					// A missing item, for example after the process was recreated while the dialog
					// was up, posts an error runnable instead of starting a task.
					if (handler != null)
					{
						handler.post(new Audio51945TrackInfoError(this));
					}
				}
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens. Repeat starts from the off entry and switches only for ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types set by requestStoragePermissionThenSave. A grant
	 * sets the sound for the stored list index. The pending fields are cleared afterwards whatever
	 * the outcome, including for codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionRequestCode = -1;
	}

	/**
	 * When coming back to an expandable playlist, an EXPANDED status triggers a new expansion and
	 * a SAVED status reloads the file if it is older than a day. Other statuses leave the playlist
	 * as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Audio51945_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * retainingInstance marks a configuration change in progress. onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, the title and the menu flags. The scroll offset is captured
	 * only while the info dialog is showing, and the pending info item only while a fetch is
	 * running. onCreate reads all of these keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
	 * Binds to the player service unless a binding is already in progress or done. It registers
	 * the three local receivers, each only if not already registered, then refreshes the controls.
	 * The player type preference is read again each time.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.evriren.bestapp.audio.action.START", null,
				this, AudioService.class);
			// The START action with player type 0 is used only to bind. Playback itself is started
			// by separate intents.
			intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);

			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evriren.bestapp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
	 * unbinds, and unregisters every receiver registered in onStart. The cached title view and
	 * seek bar are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio51945_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a binding that has not connected yet, which is why serviceBinding
		// is checked together with serviceBound.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background color of -1 means no swatch color was found, so the control bar keeps its
	 * background. The text color is always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
		if (backColor != -1)
		{
			toolbarColor = backColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs off the UI thread to bring the cache service's per-item states in line with the files
	 * on disk and with what the audio service is playing. It reads the activity's fields through
	 * the activity field, which must be set before execute. The result says whether any state
	 * changed, so onPostExecute knows whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio51945 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean itemsChanged = false;

			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService audioCacheService = activity.cacheService;
				}
				return Boolean.valueOf(itemsChanged);
			}

			// When offline caching is unavailable, no file counts as existing. Pinned items are
			// then marked not downloaded, and downloaded items are reset to NONE.
			boolean keepOffline = CacheSettings.isCacheAvailable();
			boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();

			boolean isSamePlaylist;
			AudioItem currentItem;
			if (activity.audioService != null)
			{
				isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (isSamePlaylist)
				{
					currentItem = activity.audioService.getCurrentItem();
				}
				else
				{
					// An empty item never matches, so when the service plays another playlist no
					// row counts as the current track.
					currentItem = AudioItem.empty();
				}

				int playlistLength = activity.playlist.size();
				for (int i = 0; i < playlistLength; i++)
				{
					if (isCancelled())
					{
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String url = item.uri;
						boolean trackItem = item.isSameTrack(currentItem);
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A pinned item is marked not downloaded when its file is missing. An
							// unpinned DOWNLOADED item is confirmed or reset to NONE. The second
							// case always counts as a change, even when the file exists.
							if (cacheItem.pinned)
							{
								boolean exists = false;
								if (keepOffline && activity.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
										exists = new File(cachePath).exists();
									}
								}
								if (!exists)
								{
									activity.cacheService.setDownloaded(url, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = false;
								if (keepOffline && activity.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
										exists = new File(cachePath).exists();
									}
								}
								if (exists)
								{
									activity.cacheService.setDownloaded(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when auto-download is on and they are
							// downloadable and not live. Rows still marked streaming or playing
							// that are not the current track are set to STOPPED.
							if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.cacheService.downloadItem(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.STREAMING ||
								state == CacheItem.CacheState.PLAYING)
							{
								if (!isSamePlaylist || !trackItem)
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
						}

						if (isSamePlaylist)
						{
							// The current track's status is taken from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// it as it is.
							if (trackItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
			}
			else
			{
				// Without the audio service, only the disk checks run and no playback status is
				// written.
				int playlistLength = activity.playlist.size();

				for (int i = 0; i < playlistLength; i++)
				{
					if (isCancelled())
					{
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String url = item.uri;
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.pinned)
							{
								boolean exists = false;

								if (keepOffline && activity.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
										exists = new File(cachePath).exists();
									}
								}

								if (!exists)
								{
									activity.cacheService.setDownloaded(url, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = false;

								if (keepOffline && activity.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
										exists = new File(cachePath).exists();
									}
								}
								if (exists)
								{
									activity.cacheService.setDownloaded(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(itemsChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean itemsChanged = (Boolean)result;

			// The list is redrawn only if the task was not cancelled and some state changed.
			if (!isCancelled() && itemsChanged.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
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

	/**
	 * Applies playback broadcasts from AudioService to the controls. Every broadcast is dropped
	 * unless the service is playing this activity's playlist. STATE_CHANGED must carry a
	 * PlaybackState name in its STATE extra.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.evriren.bestapp.extra.STATE");
				intent.getIntExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState)
				{
					// While preparing, the Pause button is shown straight away, before playback
					// starts, and the seek bar and time are reset for the new track.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopStatusBlink();
						// On stop, the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// updatePlayerUi also restarts the once-per-second seek bar updater for
						// the new playing state.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;

					default:
						break;
				}

				// The rows are redrawn after each state change so the row highlight follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						// Non-empty now-playing text is shown as blank while the service is
						// stopped and a title is already showing, so a late broadcast does not
						// bring back the stopped track's title.
						if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action)) { }
				else if ("com.evriren.bestapp.broadcast.ERROR".equals(action))
				{
					String errorMsg = intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
					if (errorMsg != null)
					{
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's playlist and keeps the saved shuffle and repeat modes. It is then pushed to the
	 * service, the list and indicators are refreshed, and a loaded playlist is saved again. A
	 * failed load falls back to expansion, and a failed expansion stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Worked out before the playlist is replaced, so it compares the service against
				// the old playlist. A service with no playlist also counts as matching and is
				// given the new one below.
				boolean serviceIsSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist p = Audio51945_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					// The saved preferences win over whatever modes were stored in the loaded
					// file.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					if (serviceIsSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				boolean serviceIsSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist p = Audio51945_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceIsSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
			else if ("com.evriren.bestapp.Audio51945.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
				// effect, stopping the refresh animation that expandPlaylist started.
				String ordinalName = intent.getStringExtra("com.evriren.bestapp.PlaylistManager.extra.STATUS");

				if (ordinalName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(ordinalName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts. Neither case does
	 * anything yet.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(action)) { }
			else if ("com.evriren.bestapp.SetRingtoneService.ERROR".equals(action)) { }
		}
	}
}
