/*
 * Plays one playlist of audio tracks. A RecyclerView lists the tracks, and buttons and menus send
 * play, pause, stop, skip, shuffle and repeat requests to a bound AudioService. An expandable
 * playlist is loaded or expanded by Audio51714_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver; the result is handed to the service through applyPlaylistToService. A
 * fixed playlist is built from resource arrays in onCreate. AudioServiceReceiver, progressUpdater
 * and blinkTimer keep the seek bar, times, title and buttons in step with the service. Track info
 * runs through dialog 3 and a background task before dialog 2 opens. Setting a sound passes
 * through two permission steps before SetRingtoneService is started.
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

/**
 * Main activity for displaying and playing audio
 */
public class Audio51714 extends AndromoActivity
						implements View.OnClickListener,
									PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/***** Private Classes *****/

	/**
	 * Cache synchronization task class
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object>
	{
		/**
		 * Background task method that synchronizes track cache status
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			// Becomes true once any cache entry or play status is changed, so onPostExecute knows
			// to redraw the rows. With no playlist or no cache service, nothing is touched and
			// false is returned.
			boolean fResult = false;
			if ((owner.playlist == null) || (owner.cacheService == null))
			{
				if (owner.playlist != null)
				{
					AudioCacheService cacheService = owner.cacheService;
				}
			}
			else
			{
				// Both settings are read once per run. The first decides whether a cached file may
				// count as downloaded; the second decides whether queued tracks are sent to
				// download again.
				boolean fSaveCachedTracks = CacheSettings.isCacheAvailable();
				boolean fRetainQueuedTracks = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					// A track counts as current only when the service plays this same playlist;
					// otherwise tracks are compared with AudioItem.empty(). When the playlist is
					// not the service's, every PLAYING or STREAMING entry is set to STOPPED below.
					boolean fIsCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentTrack =
							(fIsCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int nTracks = owner.playlist.size();
					// isCancelled is checked before every track, so onStop's cancel(true) ends a
					// long scan early. The flag gathered so far is still returned.
					for (int i = 0; (i < nTracks) && (! isCancelled()); i++)
					{
						AudioItem track = owner.playlist.getItem(i);
						if (track != null)
						{
							String strUri = track.uri;
							boolean fIsCurrentTrack = track.isSameTrack(currentTrack);
							// check cache state to see if any downloads are complete, etc.
							if (owner.cacheService.hasItem(strUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(strUri);
								// A pinned entry stays downloaded only while caching is available
								// and its named file still exists under getItemPath. Example: a
								// pinned entry whose file was deleted gets setDownloaded(uri,
								// false).
								if (cacheItem.pinned)
								{
									boolean fRemoveFromCache =
											(((! fSaveCachedTracks) || (owner.cacheService == null) ||
											  (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) ||
											  (! (new File(owner.cacheService.getItemPath(
													  cacheItem.fileName))).exists())));
									if (fRemoveFromCache)
									{
										owner.cacheService.setDownloaded(strUri, false);
										fResult = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned DOWNLOADED entry is confirmed with
									// setDownloaded(uri, true) when its file is still there, and
									// reset to NONE when it is not. Both paths report a change.
									boolean fMarkDownloaded =
											(((fSaveCachedTracks) && (owner.cacheService != null) &&
											  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											  (new File(owner.cacheService.getItemPath(
													  cacheItem.fileName))).exists()));
									if (fMarkDownloaded)
										owner.cacheService.setDownloaded(strUri, true);
									else
										owner.cacheService.setStatus(strUri, CacheItem.CacheState.NONE);
									fResult = true;
								}
								CacheItem.CacheState nCacheState = cacheItem.state;
								// Queued tracks are sent for download again only when
								// auto-download is on and the track is downloadable and not live.
								if ((fRetainQueuedTracks) && (nCacheState == CacheItem.CacheState.QUEUED))
								{
									if ((track.isDownloadable()) && (! track.type.isLive()))
										owner.cacheService.downloadItem(track.uri);
								}
								else if ((nCacheState == CacheItem.CacheState.PLAYING) ||
										 (nCacheState == CacheItem.CacheState.STREAMING))
								{
									// the service is playing a different track than this one
									if ((! fIsCurrentPlaylist) || (! fIsCurrentTrack))
									{
										owner.cacheService.setStatus(strUri,
												CacheItem.CacheState.STOPPED);
										fResult = true;
									}
								}
							}
							// For the service's current track in this playlist, the entry mirrors
							// the service: STREAMING or PLAYING while playing, PAUSED while
							// paused. A stopped service leaves the entry as it was.
							if ((fIsCurrentPlaylist) && (fIsCurrentTrack))
							{
								if (owner.audioService.isPlaying())
								{
									owner.cacheService.setStatus(strUri,
											(owner.audioService.isStreaming()
											 ? CacheItem.CacheState.STREAMING
											 : CacheItem.CacheState.PLAYING));
									fResult = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(strUri,
											CacheItem.CacheState.PAUSED);
									fResult = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file checks run. Play states are
					// left untouched because there is no current track to compare against.
					int nTracks = owner.playlist.size();
					for (int i = 0; (i < nTracks) && (! isCancelled()); i++)
					{
						AudioItem track = owner.playlist.getItem(i);
						if (track != null)
						{
							String strUri = track.uri;
							// check cache state to see if any downloads are complete, etc.
							if (owner.cacheService.hasItem(strUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(strUri);
								if (cacheItem.pinned)
								{
									// This negated form gives the same answer as the pinned test
									// in the first loop: the entry is removed unless caching is on
									// and the file exists.
									boolean fRemoveFromCache =
											(! ((fSaveCachedTracks) && (owner.cacheService != null) &&
											  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											  (new File(owner.cacheService.getItemPath(
													  cacheItem.fileName))).exists()));
									if (fRemoveFromCache)
									{
										owner.cacheService.setDownloaded(strUri, false);
										fResult = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fMarkDownloaded =
											(((fSaveCachedTracks) && (owner.cacheService != null) &&
											  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											  (new File(owner.cacheService.getItemPath(
													  cacheItem.fileName))).exists()));
									if (fMarkDownloaded)
										owner.cacheService.setDownloaded(strUri, true);
									else
										owner.cacheService.setStatus(strUri, CacheItem.CacheState.NONE);
									fResult = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(fResult);
		}

		/**
		 * Perform this operation on the UI thread when the task is cancelled
		 */
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean fResult = (Boolean)result;
			// Rows are redrawn only when the task was not cancelled, something changed, and the
			// list view exists. A cancelled AsyncTask gets onCancelled instead, which does nothing
			// here.
			if ((! isCancelled()) && (fResult) && (owner.recyclerView != null))
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		/***** Private Data *****/

		Audio51714 owner;
	}

	/**
	 * Turns the audio service's local broadcasts into screen updates. Every action is ignored
	 * while the service's playlist is not the one this activity shows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receive broadcast intents
		 *
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingThisPlaylist())
			{
				// ignore an intent about the service that has nothing to do with this playlist
			}
			else if ("com.evriren.bestapp.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be the exact name of an AudioService.PlaybackState
				// constant. Enum.valueOf throws for a null or unknown name.
				String strState =
						intent.getStringExtra("com.evriren.bestapp.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(strState))
				{
					// Preparing shows the pause button, ends any blink, and rewinds the seek bar
					// and time to 0:00 before the new track reports a position.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						resetTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// Playing refreshes the whole playback area from the service; updatePlaybackUi
					// also posts progressUpdater while the service plays.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayControls(true);
						resetTitleBlink();
						break;
					}
					// Paused shows the play button again and starts blinkTimer, which flashes the
					// current time until resetTitleBlink stops it.
					case Paused:
					{
						updatePlayControls(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					// Stopped looks up the seek bar again because onStop clears that field. It
					// resets the seek bar and time, and blanks the title unless it already reads
					// the no_track string.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayControls(false);
						resetTitleBlink();
						if ((statusText != null) &&
							(! statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Every handled state change redraws the rows. recyclerView is set in onCreate,
				// before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.evriren.bestapp.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position goes straight into the seek bar. updatePlaybackUi sets the
					// bar's maximum from getDuration, so both values must use the same units.
					int nPosition =
							intent.getIntExtra(
									"com.evriren.bestapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(nPosition);
					String strTime = TimeFormatter.format(nPosition);
					setCurrentTime(strTime);
				}
			}
			else if ("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String strNowPlayingText = intent.getStringExtra(
						"com.evriren.bestapp.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track string. Example: after Stopped
				// blanks the title, statusText is "" rather than no_track, so any new text that
				// arrives while the service stays Stopped is replaced by "".
				if ((strNowPlayingText == null) || (strNowPlayingText.length() == 0))
				{
					strNowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						 (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						 (statusText != null) &&
						 (! statusText.equals(getString(R.string.no_track))))
				{
					// don't let this message wipe out the Stopped status
					strNowPlayingText = "";
				}
				setTrackTitle(strNowPlayingText);
			}
			else if ("com.evriren.bestapp.broadcast.TRACK_CHANGED".equals(action))
			{
				// not used by audio activities
			}
			else if ("com.evriren.bestapp.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title, and setTrackTitle also keeps it in
				// statusText.
				String strErrorMessage =
						intent.getStringExtra("com.evriren.bestapp.extra.ERROR_MESSAGE");
				if (strErrorMessage != null)
					setTrackTitle(strErrorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receive broadcast intents
		 *
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles Audio51714_PlaylistManager's results. A loaded or expanded playlist is read from the
	 * manager's static getLoadedPlaylist, not from the intent, and replaces this activity's
	 * playlist. A missing saved playlist starts an expansion, and expansion errors stop the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receive broadcast intents
		 *
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service list is reloaded when it is
				// empty or is the same playlist as the one shown until now.
				boolean fReloadService = ((audioService != null) &&
										  ((audioService.getPlaylist() == null) ||
										   (audioService.getPlaylist().isSamePlaylist(playlist))));
				// Modes come from the preferences and overwrite whatever the loaded file held, so
				// the last stored shuffle and repeat choices win.
				Playlist.RepeatMode nRepeatMode = getRepeatMode();
				Playlist.ShuffleMode nShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio51714_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// the playlist might be a different one than what we were expanding
					playlist = loadedPlaylist;
					playlist.repeatMode = nRepeatMode;
					playlist.shuffleMode = nShuffleMode;
					// applyPlaylistToService moves the service's current track onto the matching
					// index of the new list before handing the list over.
					applyPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// save the playlist we loaded for later use
					savePlaylist();
					// Runs only for a service that had no list or had this same playlist;
					// startIndex is rewound as well.
					if (fReloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After loading, the controls are refreshed. If this playlist is paused in the
					// service, the time starts blinking again.
					updatePlaybackUi();
					if ((audioService != null) && (isPlayingThisPlaylist()) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the tracks are expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, but without saving, since expandPlaylist already
				// asks the manager to save after expanding, and without refreshing the playback
				// area. The refresh animation stops even when no playlist comes back.
				boolean fReloadService = ((audioService != null) &&
										  ((audioService.getPlaylist() == null) ||
										   (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode nRepeatMode = getRepeatMode();
				Playlist.ShuffleMode nShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio51714_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// the playlist might be a different one than what we were expanding
					playlist = loadedPlaylist;
					playlist.repeatMode = nRepeatMode;
					playlist.shuffleMode = nShuffleMode;
					applyPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (fReloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// do nothing
			}
			else if ("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String strStatus = intent.getStringExtra(
						"com.evriren.bestapp.PlaylistManager.extra.STATUS");
				if (strStatus != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// needs work: it ends the refresh animation that expandPlaylist started.
					PlaylistStatus nStatus = PlaylistStatus.valueOf(strStatus);
					switch (nStatus)
					{
						case ERROR_LOADING:
						{
							// don't need to do anything
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING:
						{
							// don't need to do anything
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for both SetRingtoneService results; neither result changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();
			if ("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET".equals(strAction))
			{
				// no action needed
			}
			else if ("com.evriren.bestapp.SetRingtoneService.ERROR".equals(strAction))
			{
				// no action needed
			}
		}
	}

	/***** Private Methods *****/

	private String describeTrack(AudioItem track)
	{
		// Example: title "A", album "B", no artist, year "2001" gives "A (B, 2001)"; with no
		// album, artist or year it is just "A". A web URL is appended after a space, and a track
		// with no title falls back to its URI. A non-empty result is wrapped in the listening_to string.
		String strDescription = "";
		if (track != null)
		{
			String strTitle = track.title;
			if ((strTitle != null) && (strTitle.length() > 0))
			{
				String strAlbum = track.album;
				String strArtist = track.artist;
				String strYear = track.year;
				boolean fHaveAlbum = ((strAlbum != null) && (strAlbum.length() > 0));
				boolean fHaveArtist = ((strArtist != null) && (strArtist.length() > 0));
				boolean fHaveYear = ((strYear != null) && (strYear.length() > 0));
				boolean fHaveAnything = ((fHaveAlbum) || (fHaveArtist) || (fHaveYear));
				if (fHaveAnything)
				{
					strDescription = strTitle + " (";
					if (fHaveAlbum)
					{
						strDescription += strAlbum;
						if (fHaveArtist)
							strDescription += ", " + strArtist;
						if (fHaveYear)
							strDescription += ", " + strYear;
					}
					else if (fHaveArtist)
					{
						strDescription += strArtist;
						if (fHaveYear)
							strDescription += ", " + strYear;
					}
					else if (fHaveYear)
					{
						strDescription += strYear;
					}
					strDescription += ")";
				}
				else
				{
					strDescription = strTitle;
				}
				if (track.isRemote())
				{
					if (strDescription.length() > 0)
						strDescription += " ";
					strDescription += track.uri;
				}
			}
			else
			{
				String strFilename = track.uri;
				if ((strFilename != null) && (strFilename.length() > 0))
					strDescription = track.uri;
			}
		}
		return strDescription.length() > 0 ? getString(R.string.listening_to, strDescription) : "";
	}

	/**
	 * Second step of setting a sound. The pending fields are recorded first so the dialog
	 * callbacks and onRequestPermissionsResult can finish the request. Without the storage
	 * permission it either explains first or asks the system directly, using the sound type as the
	 * request code; with the permission, setAsSound runs at once. Any other sound type just clears
	 * the pending request.
	 */
	private void requestStoragePermission(int nSoundType, int nTrackIndex)
	{
		pendingSoundType = nSoundType;
		pendingTrackIndex = nTrackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation should be shown, the confirm dialog comes first,
			// and OK forwards to the system request with the same code. Cancel, any other button,
			// or dismissing the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// User approved request to show OS permission request
										ActivityCompat.requestPermissions(
												Audio51714.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// User cancelled request
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface arg0)
							{
								// User cancelled request
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, nSoundType);
			}
		}
		else if (nSoundType == SET_RINGTONE_RING)
		{
			// With the permission already held, the sound is set immediately and the pending
			// request cleared. Example: SET_RINGTONE_NOTIFICATION maps to
			// RingtoneManager.TYPE_NOTIFICATION.
			setAsSound(nTrackIndex, RingtoneManager.TYPE_RINGTONE);
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
		else if (nSoundType == SET_RINGTONE_NOTIFICATION)
		{
			setAsSound(nTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
		else if (nSoundType == SET_RINGTONE_ALARM)
		{
			setAsSound(nTrackIndex, RingtoneManager.TYPE_ALARM);
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Start loading of playlist
	 */
	private void loadPlaylist(long nMaxAge)
	{
		// Asks the manager to load the saved playlist file with the given max age. onCreate passes
		// 0 while track info is showing or pending, and PLAYLIST_MAX_AGE_MILLISECONDS otherwise;
		// onRestart always passes the latter.
		Intent intent = new Intent("com.evriren.bestapp.Audio51714.PlaylistManager.action.LOAD",
				null, Audio51714.this, Audio51714_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.MAX_AGE_MILLISECS", nMaxAge);
		startService(intent);
	}

	/**
	 * Takes a stream's load result. It clears the running task and pending track at once, then
	 * does all dialog work in a Runnable posted to handler, which was created with the activity
	 * and so runs on the main thread.
	 */
	void showTrackInfo(final AudioItem track, final LoadResult result)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG_NUMBER);
					String strAll;
					// LoadResult.empty() is compared by identity. onPrepareDialog passes it when a
					// URL last failed, and then only the track title is shown, with no stream
					// lines.
					if ((result != null) && (result != LoadResult.empty()))
					{
						String strNewLine = System.getProperty("line.separator");
						// Example: track title "Radio" with song title "Tune" gives "Radio", two
						// line separators, then "Tune". An empty song title leaves just "Radio".
						trackInfoTitle = (result.getSongTitle().length() > 0 ?
								  track.title + strNewLine + strNewLine + result.getSongTitle() :
								  track.title);
						// A non-zero status selects the online string; the listener counts
						// and bitrate follow, one per line.
						strAll = getString((result.status != 0 ?
								  R.string.metadata_status_online : R.string.metadata_status_offline)) +
								strNewLine + getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) +
								strNewLine + getString(R.string.metadata_peak_listeners, result.peakListeners) +
								strNewLine + getString(R.string.metadata_max_listeners, result.maxListeners) +
								strNewLine + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
						strAll = "";
					}
					// Stream details go in the shoutcast field. Artist, album and year stay empty
					// for streams, and the scroll starts at the top.
					trackInfoShoutcast = strAll;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOWING_TRACK_INFO_DIALOG_NUMBER);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on only changes the tint to the accent colour and keeps whatever icon is set.
	 * Sequential and any other mode reset the shuffle icon and use the icon colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode nShuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (nShuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to this activity's playlist, then to the service's list. It stores the mode
	 * under PLAYLIST_MODE_VALUE for getShuffleMode and shows the toast only when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode nShuffleMode, String strToastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = nShuffleMode;
			if (nShuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null)
		{
			serviceList.shuffleMode = nShuffleMode;
			if (nShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is shuffled separately only when there is no playlist here or
				// hasSameOrder says its order differs from this playlist's. This keeps a shared
				// list from being shuffled twice.
				if ((playlist == null) || (! serviceList.hasSameOrder(playlist)))
					serviceList.shuffle();
			}
		}
		updateShuffleIcon(nShuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_VALUE, nShuffleMode.name());
				// commit stores the value before returning, so a following getShuffleMode, for
				// example in onPrepareOptionsMenu, sees the new mode.
				editor.commit();
			}
		}
		if ((strToastMessage != null) && (strToastMessage.length() > 0))
			showToast(strToastMessage);
	}

	/**
	 * Repeat one uses the repeat-one icon and repeat all uses the plain repeat icon, both ending
	 * tinted with the accent colour. Off and any other mode use the plain icon with the icon
	 * colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode nRepeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (nRepeatMode)
			{
				case ONE_TRACK:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through setRepeatMode whichever list the service
	 * holds. It is then saved under REPEAT_MODE_VALUE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode nRepeatMode, String strToastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(nRepeatMode);
		if (playlist != null)
			playlist.repeatMode = nRepeatMode;
		updateRepeatIcon(nRepeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_VALUE, nRepeatMode.name());
				editor.commit();
			}
		}
		if ((strToastMessage != null) && (strToastMessage.length() > 0))
			showToast(strToastMessage);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. The
	 * cancel listener covers dismissing the dialog without a button.
	 */
	private void showConfirmDialog(String strTitle,
								   DialogInterface.OnClickListener onClick,
								   DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(strTitle)
				.setPositiveButton(android.R.string.ok,
						onClick)
				.setNegativeButton(android.R.string.cancel,
						onClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	private void updatePlayControls(boolean fPlaying)
	{
		// The pause button shows only while the service is playing this activity's playlist; every
		// other case shows play. Both buttons are looked up lazily and kept in fields.
		boolean fUpdatePlayButton = ((fPlaying) && (isPlayingThisPlaylist()));
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (fUpdatePlayButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (fUpdatePlayButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for any non-null URL other than the one held in lastBadHtml. Example: with u stored
	 * there, asking for u returns false, and onPrepareDialog shows the empty result instead of
	 * fetching again.
	 */
	private boolean hasNewHtml(String strUrl)
	{
		boolean fHasNew = ((strUrl != null) && (! strUrl.equals(lastBadHtml)));
		return fHasNew;
	}

	/**
	 * First step when the app may not yet change system settings. After OK, the system
	 * write-settings screen for this package opens; onActivityResult, under
	 * WRITE_SETTINGS_REQUEST_CODE, continues with requestStoragePermission if the permission is
	 * now held. Cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int nSoundType, int nTrackIndex)
	{
		pendingSoundType = nSoundType;
		pendingTrackIndex = nTrackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// User approved request to show OS permission request
								Intent i = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse(
										"package:com.evriren.bestapp"));
								startActivityForResult(i,
										WRITE_SETTINGS_REQUEST_CODE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// User cancelled request
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						// User cancelled request
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Give the playlist to the audio service, keeping the service's current track selected
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens without both a service and a list. If the service's list matches the
		// shown playlist, only the playback state is copied. If it is a different playlist
		// altogether, the method returns and the service keeps its own list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (! serviceList.matches(playlist))
				{
					if (! serviceList.isSamePlaylist(newPlaylist))
						return;
					// for new list, get currently playing track
					int nServiceTrack = serviceList.getCurrentIndex();
					// The service list's current index is trusted only when it still points at the
					// service's current item. Otherwise that item is searched for in the new list,
					// first as an item and then by URI. Example: service index 4 holding its
					// current item gives 4; index -1 with the track found at 2 gives 2.
					if ((nServiceTrack == -1) ||
							(! AudioItem.areSame(serviceList.getItem(nServiceTrack),
									audioService.getCurrentItem())))
					{
						// for new list, determine currently playing track
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							nServiceTrack = newPlaylist.indexOf(track);
							if (nServiceTrack == -1)
								nServiceTrack = newPlaylist.indexOfUri(track.uri);
						}
						else
						{
							nServiceTrack = -1;
						}
					}
					// An index of -1, or one that isValidIndex rejects, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(nServiceTrack))
						newPlaylist.setCurrentIndex(nServiceTrack);
				}
				// Copied so the new list reports the same playback state as the service before it
				// is handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// set loaded playlist in audio service
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused and its text replaced, so rapid messages replace each other instead of
	 * queueing.
	 */
	private void showToast(String strMessage)
	{
		if ((strMessage != null) && (strMessage.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(strMessage);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int nAccentColor)
	{
		// -1 means no accent was given. The accent is then taken from the toolbar theme's
		// foreground colour, or the previous accentColor stays when the theme attribute does not
		// resolve.
		if (nAccentColor == -1)
		{
			int nToolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (nToolbarThemeId != 0)
			{
				nAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, nToolbarThemeId));
				accentColor = nAccentColor;
			}
		}
		else
		{
			accentColor = nAccentColor;
		}
		// The icon colour starts as the accent and becomes the toolbar theme's secondary colour
		// when a theme exists. Shuffle and repeat use the icon colour; the other controls and the
		// time texts use the accent.
		iconColor = accentColor;
		int nToolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (nToolbarThemeId != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, nToolbarThemeId), accentColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(accentColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(accentColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView time2 = (TextView)findViewById(R.id.time_total);
		if (time2 != null)
			time2.setTextColor(accentColor);
	}

	private void setAsSound(int nTrackIndex, int nSoundType)
	{
		// Checks run in order: storage mounted, a playlist, a valid index, a non-live track, and
		// telephony for ringtones. Each failure shows its own long toast. Only when all checks
		// pass is SetRingtoneService started with the item, the playlist folder and the type.
		String strState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(strState))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(nTrackIndex) ? playlist.getItem(nTrackIndex) : null);
				if (item != null)
				{
					boolean fIsLiveStream = item.type.isLive();
					if (fIsLiveStream)
					{
						Toast.makeText(Audio51714.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundName(nSoundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && (nSoundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", nSoundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio51714.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio51714.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio51714.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundName(nSoundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String strCurrentTime)
	{
		// Looked up once and cached; onStop clears seekBar and trackTitleView but not this field.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(strCurrentTime);
	}

	private void setTotalTime(String strTotalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(strTotalTime);
	}

	/**
	 * The activity's playlist moves to the track first. The adapter item is read only to check
	 * that the position exists, and then the service gets the list and a play intent carrying the
	 * index.
	 */
	private void playTrack(int nTrack)
	{
		if (playlist != null)
			playlist.setCurrentIndex(nTrack);
		PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(nTrack) : null);
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", nTrack);
			startService(intent);
			// wipe out old track title - service will change it
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the screen; otherwise the screen is refreshed here.
			if (! serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Return the analytics event name for this activity type
	 */
	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + EVENT_SUFFIX;
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other type throws
	 * IllegalArgumentException, so only those three may be passed.
	 */
	private String getSoundName(int nType)
	{
		int nResId = 0;
		switch (nType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nResId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + nType);
			}
		}
		return getString(nResId);
	}

	/**
	 * statusText keeps the last title set. updatePlaybackUi and the receivers compare it with the
	 * no_track string, and onSaveInstanceState saves it.
	 */
	private void setTrackTitle(String strTitle)
	{
		// remember title in case it changes
		statusText = strTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(strTitle);
	}

	/**
	 * Start playlist expansion
	 */
	private void expandPlaylist()
	{
		// Builds a playlist from this screen's key, source, modes and class name as id, and stores
		// it in the manager before the EXPAND request. The request names the four resource arrays
		// and asks for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.evriren.bestapp.Audio51714.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio51714_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio51714/playlist_413469_341420_51714";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist expandingPlaylist = builder.build();
		Audio51714_PlaylistManager.setLoadedPlaylist(expandingPlaylist);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio51714_track_files);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio51714_track_titles);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio51714_track_descriptions);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio51714_track_types);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Refresh the adapter
	 */
	private void refreshAdapter()
	{
		// Creates the adapter on the first call and afterwards only swaps in the current playlist.
		// It then scrolls to the position that savePosition stored.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio51714);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// position the view
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Position 0 is used when nothing has been saved yet.
			int nPosition = prefs.getInt(POSITION_VALUE, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(nPosition);
		}
		// this might be a new playlist
		// if we're loading playlist for the first time, start playing the pending track
		if ((playlist != null) && (audioService != null))
		{
			// Auto-play runs once, and only when the service is free: stopped, or paused on a
			// different playlist. Example: launched with AutoPlayTrack 3 while the service plays
			// another list, track 3 is not started, yet the request is still dropped. Without a
			// service, onServiceConnected handles the request instead.
			if (pendingAutoPlayTrack >= 0)
			{
				boolean fIsCurrentPlaylist =
						(playlist.isSamePlaylist(audioService.getPlaylist()));
				if ((audioService.isStopped()) ||
					((audioService.isPaused()) && (! fIsCurrentPlaylist)))
				{
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean fIsCurrentPlaylist =
						(playlist.isSamePlaylist(audioService.getPlaylist()));
				if ((audioService.isStopped()) ||
					((audioService.isPaused()) && (! fIsCurrentPlaylist)))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Return the shared preferences for this activity
	 *
	 * @return Shared preferences for this activity
	 */
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named file, while the list position and player
		// state go to getPreferences, a separate file for this activity.
		return getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Get the current playlist repeat mode
	 *
	 * @return Current playlist repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name defaults to OFF, and Enum.valueOf throws for a name that is not a
		// RepeatMode constant. The playlist, service and OFF fallbacks apply only when getPrefs
		// returns null.
		Playlist.RepeatMode nRepeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String strValue = prefs.getString(REPEAT_MODE_VALUE, Playlist.RepeatMode.OFF.name());
			nRepeatMode = Playlist.RepeatMode.valueOf(strValue);
		}
		if (nRepeatMode == null)
		{
			if (playlist != null)
				nRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				nRepeatMode = audioService.getRepeatMode();
			else
				nRepeatMode = Playlist.RepeatMode.OFF;
		}
		return nRepeatMode;
	}

	/**
	 * Get the current playlist shuffle mode
	 *
	 * @return Current playlist shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Works like getRepeatMode, with SEQUENTIAL as both the stored default and the last
		// fallback.
		Playlist.ShuffleMode nShuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String strValue = prefs.getString(PLAYLIST_MODE_VALUE, Playlist.ShuffleMode.SEQUENTIAL.name());
			nShuffleMode = Playlist.ShuffleMode.valueOf(strValue);
		}
		if (nShuffleMode == null)
		{
			if (playlist != null)
				nShuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				nShuffleMode = audioService.getShuffleMode();
			else
				nShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return nShuffleMode;
	}

	/**
	 * Save position of current item
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when none is fully visible, along with the
			// playlist's playback state name and current index.
			int nPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (nPosition == RecyclerView.NO_POSITION)
				nPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(POSITION_VALUE, nPosition);
					// remember what is playing
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_VALUE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_VALUE, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only while a service exists and its list is the same playlist as the one shown.
		// Most controls choose between a service command and a local change on this test.
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no per-app write-settings grant to check, so true is returned.
		boolean fCan = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			fCan = Settings.System.canWrite(this);
		return fCan;
	}

	private boolean hasTelephony()
	{
		// Telephony is assumed when the manager is unavailable. PHONE_TYPE_NONE means no phone
		// radio, and then the ringtone option is neither offered nor set.
		boolean fHasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			fHasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return fHasTelephony;
	}

	/**
	 * Update the seekbar, times, title and play controls from the audio service
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is always looked up again, since onStop clears the field. Without it,
		// nothing on screen changes.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is written only when no title view is cached,
					// no title was set, or the title still reads no_track, so an error message
					// stays on screen.
					if ((trackTitleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int nPosition = audioService.getPosition();
					String strProgressText;
					// A -1 from getPosition or getDuration shows 0:00. progressUpdater is posted
					// only while playing, and it keeps reposting itself every DELAY_MILLISECONDS.
					if (nPosition != -1)
					{
						seekBar.setProgress(nPosition);
						strProgressText = TimeFormatter.format(nPosition);
					}
					else
					{
						seekBar.setProgress(0);
						strProgressText = "0:00";
					}
					setCurrentTime(strProgressText);
					int nDuration = audioService.getDuration();
					setTotalTime(nDuration != -1 ? TimeFormatter.format(nDuration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, DELAY_MILLISECONDS);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only user drags seek, and only while this
				// playlist is playing, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int nProgress, boolean fFromUser)
					{
						if (fFromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(nProgress);
							setCurrentTime(TimeFormatter.format(nProgress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayControls(audioService.isPlaying());
				return;
			}
			// Service missing, or busy with another playlist: the controls are disabled and reset,
			// the title is set to no_track, and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reset seekbar and title blinking
	 */
	void resetTitleBlink()
	{
		// Acts only when both the timer and the time view exist. The view is made visible again
		// because the stop may land on a hidden blink phase.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Save the playlist to persistent storage
	 */
	private void savePlaylist()
	{
		// The playlist reaches the manager through its static setLoadedPlaylist before the SAVE
		// request; the intent carries only the file name.
		Intent intent = new Intent("com.evriren.bestapp.Audio51714.PlaylistManager.action.SAVE",
				null, Audio51714.this, Audio51714_PlaylistManager.class);
		intent.putExtra("com.evriren.bestapp.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio51714_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation()
	{
		// Before the options menu exists, refreshItem is null and refreshSpinning stays true, so
		// onCreateOptionsMenu starts the animation later.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		refreshSpinning = (refreshItem == null);
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/***** TrackClickListener Interface Methods *****/

	/**
	 * Handle click on track
	 *
	 * @param nPosition Position that was clicked
	 */
	@Override
	public void onTrackClick(int nPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (nPosition < 0)
			return;
		playTrack(nPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/***** TrackContextMenuListener Interface Methods *****/

	/**
	 * Create the context menu
	 *
	 * @param menu      Context menu
	 * @param nPosition The position that was long clicked
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int nPosition)
	{
		// Each entry uses the track position as its item id and its action as its group id, which
		// onContextItemSelected reads back. The info entry needs a non-null item; the ringtone
		// entry also needs telephony, and each sound or share entry needs its enabled flag.
		if ((playlist != null) && (playlist.isValidIndex(nPosition)))
		{
			AudioItem item = playlist.getItem(nPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_INFO_CONTEXT_MENU_GROUP_ID, nPosition, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(MENU_RING_CONTEXT_MENU_GROUP_ID, nPosition, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_NOTIFICATION_CONTEXT_MENU_GROUP_ID, nPosition, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_ALARM_CONTEXT_MENU_GROUP_ID, nPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_SHARE_CONTEXT_MENU_GROUP_ID, nPosition, 0,
						R.string.audio_context_menu_share);
		}
	}

	/**
	 * Return the activity title to use for Analytics
	 *
	 * @return Activity title to use for Analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio51714_activity_title);
	}

	/**
	 * Return the activity type to be used for this activity for Analytics
	 *
	 * @return Activity type ("Audio", etc.)
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lets subclass say whether to handle custom background color in activity
	 *
	 * @return Answer to "Should activity handle custom background color?"
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Return an array of class names to treat as our first parent activity
	 *
	 * @return Array of class names to treat as first parent activity
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// The first name in this array is the Up target that AndromoActivity checks and opens.
		String[] strParentArray = getResources().getStringArray(R.array.activity_000_classes);
		return strParentArray;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Lets subclass say whether parent is a valid target
	 *
	 * @return Answer to "Is the parent a reachable activity?"
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Goes through the shared static ParentChecker, which looks up the first parent class in
		// the package manager.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Lets subclass say whether to offer a toolbar in this activity
	 *
	 * @return Answer to "Should activity offer a toolbar?"
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This code comes back from the settings screen opened in requestWriteSettingsPermission.
		// If the permission is now granted, the storage step continues with the saved type and
		// index.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			// can't get the response code here, so just check if we can write now
			if (canWriteSettings())
			{
				if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
					requestStoragePermission(pendingSoundType, pendingTrackIndex);
			}
			else
			{
				// User didn't grant permission
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handle a click on a button
	 *
	 * @param view View associated with event (the button)
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			Intent intent;
			// Play hands the whole playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go to the service when it plays this playlist. Otherwise they only
				// move this playlist's selection and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio51714.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio51714.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between sequential and shuffle, reading the stored
				// mode rather than the playlist's.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
				// with its own toast.
				Playlist.RepeatMode nRepeatMode = getRepeatMode();
				switch (nRepeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handle context menu item selection
	 *
	 * @param item Menu item that was selected
	 * @return Value saying whether action was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateTrackContextMenu; -1 goes to the base
		// class. Every handled group returns true, even when a check stops it from acting.
		int nPosition = item.getItemId();
		if (nPosition == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case MENU_INFO_CONTEXT_MENU_GROUP_ID:
			{
				// The track is stored in pendingTrack;
				// showDialog(GETTING_TRACK_INFO_DIALOG_NUMBER) then makes onPrepareDialog start
				// the matching info task.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(nPosition);
					if (track != null)
					{
						track.type.isLive();
						pendingTrack = track;
						showDialog(GETTING_TRACK_INFO_DIALOG_NUMBER);
					}
				}
				break;
			}
			case MENU_RING_CONTEXT_MENU_GROUP_ID:
			{
				// With write-settings already allowed, the storage step runs straight away.
				// Otherwise the settings step runs first and onActivityResult resumes from there.
				// Notification and alarm follow the same path.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(SET_RINGTONE_RING, nPosition);
					else
						requestWriteSettingsPermission(SET_RINGTONE_RING, nPosition);
				}
				break;
			}
			case MENU_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(SET_RINGTONE_NOTIFICATION, nPosition);
					else
						requestWriteSettingsPermission(SET_RINGTONE_NOTIFICATION, nPosition);
				}
				break;
			}
			case MENU_ALARM_CONTEXT_MENU_GROUP_ID:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(SET_RINGTONE_ALARM, nPosition);
					else
						requestWriteSettingsPermission(SET_RINGTONE_ALARM, nPosition);
				}
				break;
			}
			case MENU_SHARE_CONTEXT_MENU_GROUP_ID:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(nPosition);
						if (track != null)
						{
							// Shares describeTrack's text, or the listening_to text with the app
							// name when the track yields nothing.
							String strText = describeTrack(track);
							if (strText.length() == 0)
								strText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, strText);
						}
						else
						{
							Toast.makeText(Audio51714.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio51714.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case MENU_QUEUE_CONTEXT_MENU_GROUP_ID:
			{
				// Queue downloads a downloadable, non-live track and then plays it. The autoplay
				// PendingIntent plays this position with this playlist's id and the manager's
				// prefs name, and carries a second PendingIntent that reloads the playlist file.
				// Both request codes come from IdGenerator.next(). The download goes to the bound
				// cache service, or to AudioCacheService by intent when none is bound.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(nPosition);
					if ((track != null) && (track.isDownloadable()) && (! track.type.isLive()))
					{
						int nRequestCode = IdGenerator.next();
						Playlist nowPlaying = playlist;
						String strTitle = track.title;
						Intent playIntent =
								new Intent("com.evriren.bestapp.audio.action.PLAY",
										null, this, AudioService.class);
						playIntent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX",
								nPosition);
						playIntent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
						if (nowPlaying != null)
							playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID",
									nowPlaying.id);
						playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio51714_PlaylistManager.getPrefsName());
						if ((strTitle != null) && (! strTitle.isEmpty()))
						{
							playIntent.putExtra("com.evriren.bestapp.extra.TITLE",
									strTitle);
						}
						Intent loadIntent = Audio51714_PlaylistManager.buildLoadIntent(this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, nRequestCode,
								playIntent, 0);
						if (autoplayIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent intent = new Intent(
										"com.evriren.bestapp.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.evriren.bestapp.extra.FROM_URI",
										track.uri);
								intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY",
										true);
								intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
			{
				// Download works without autoplay, through the bound cache service when there is
				// one and by intent otherwise.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(nPosition);
					if ((track != null) && (track.isDownloadable()) && (! track.type.isLive()))
					{
						if (cacheService != null)
						{
							cacheService.downloadItem(track.uri);
						}
						else
						{
							Intent intent = new Intent(
									"com.evriren.bestapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.evriren.bestapp.extra.FROM_URI",
									track.uri);
							intent.putExtra("com.evriren.bestapp.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_CACHE_CONTEXT_MENU_GROUP_ID:
			{
				// Cancelling a download needs a bound cache service; this group has no intent
				// fallback.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem track = playlist.getItem(nPosition);
					if (track != null)
						cacheService.cancelDownload(track.uri);
				}
				break;
			}
			case MENU_PLAY_CONTEXT_MENU_GROUP_ID:
			case MENU_STREAM_CONTEXT_MENU_GROUP_ID:
			{
				// Play and stream entries both start the track through playTrack.
				playTrack(nPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_PAUSE_CONTEXT_MENU_GROUP_ID:
			{
				if (audioService != null)
				{
					// Pause and stop act only on the service's current track of this playlist; on
					// any other row they do nothing.
					if ((playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(nPosition)))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_STOP_CONTEXT_MENU_GROUP_ID:
			{
				if (audioService != null)
				{
					if ((playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(nPosition)))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_RESET_CONTEXT_MENU_GROUP_ID:
			{
				if ((audioService != null) && (playlist != null))
				{
					// On the service's current track the service seeks to 0. The cached progress
					// for the track's URI is reset to 0 whenever a cache service exists, and the
					// rows are redrawn when anything changed.
					boolean fUpdatedList = false;
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(nPosition)))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(nPosition), 0);
						fUpdatedList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(nPosition), 0);
						fUpdatedList = true;
					}
					if (fUpdatedList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case MENU_UNCACHE_CONTEXT_MENU_GROUP_ID:
			{
				// Deletes the cached copy through the bound cache service, or by a DELETE intent
				// to AudioCacheService.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(nPosition);
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(track.uri);
						}
						else
						{
							Intent intent = new Intent(
									"com.evriren.bestapp.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.evriren.bestapp.extra.FROM_URI",
									track.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate installs the audio_main layout through setContentView(), so the view
		// lookups below depend on it running first. It also sets up the action bar and posts
		// onDelayedAdLoad.
		super.onCreate(savedInstanceState);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio51714_activity_title);
		// inflate music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep whatever id their own layout gives
			// them.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		// The layout must contain the recycler; its adapter is created later, in refreshAdapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);
		boolean fTrackInfoPending;
		// On recreation, the dialog flags, last bad URL, pending track, info fields, status title
		// and refresh flags are restored. A saved pendingTrack also counts as track info still
		// pending.
		if (savedInstanceState != null)
		{
			// load onscreen information dialogs
			fTrackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_DIALOG);
			showingTrackInfo = fTrackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrack = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_DIALOG);
			if (pendingTrack != null)
				fTrackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_VALUE);
			if (statusText != null)
				setTrackTitle(statusText);
			// load refresh button state
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			fTrackInfoPending = false;
		}
		// get intent when we were started
		Intent intent = getIntent();
		// The auto-play track is read from the launch intent only on a fresh start, so recreation
		// does not play it again; -1 means none.
		if (intent != null && savedInstanceState == null)
			pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its file, with max age 0
		// while track info is showing or pending, and a fixed list is built from the resource
		// arrays and shown at once. While the manager is busy, no playlist is built here: only the
		// refresh flags are set, and the animation restarts if it is expanding.
		if (! Audio51714_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio51714_track_types,
					R.array.Audio51714_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// reload right away while a track info dialog is showing or pending
				loadPlaylist(((! showingTrackInfo) && (! fTrackInfoPending)) ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
			}
			else
			{
				// initialize adapter for the playlist as part of onCreate procedure
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio51714/playlist_413469_341420_51714";
				builder = builder.withResources(this,
						R.array.Audio51714_track_files,
						R.array.Audio51714_track_titles,
						R.array.Audio51714_track_descriptions,
						R.array.Audio51714_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio51714_track_types,
						R.array.Audio51714_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio51714_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// Passing -1 makes applyToolbarTheme take the accent from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Called to create dialogs
	 *
	 * @param id The ID associated with the dialog
	 * @return The dialog to be displayed
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Dialog 2 inflates the info layout into trackInfoView, which onPrepareDialog fills
			// and onSaveInstanceState reads for the scroll position. OK and cancel both clear
			// showingTrackInfo.
			case SHOWING_TRACK_INFO_DIALOG_NUMBER:
			{
				LayoutInflater inflater = LayoutInflater.from(Audio51714.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio51714.this);
				builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running info
			// task and drops the pending track.
			case GETTING_TRACK_INFO_DIALOG_NUMBER:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_NUMBER);
						}
					}
				});
				dialog = progress;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing belongs in the action bar, the share item is always shown there with the
		// share icon; otherwise it is removed.
		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// restart the refresh animation if a refresh was in progress
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base overload returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again when the base class's posted callback runs.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the info task, drops the service reference and stops the blinking before the
		// base class finishes.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Handle menu item selection
	 *
	 * @param item The menu item that was selected
	 * @return Value saying whether action was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean fHandled = false;
		int nId = item.getItemId();
		// Go-to-current-track always shows the no_current_track message.
		if (nId == R.id.goto_current_track)
		{
			Toast.makeText(Audio51714.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			fHandled = true;
		}
		else if (nId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			fHandled = true;
		}
		else if (nId == R.id.refresh)
		{
			// Refresh saves the list position before expanding the playlist again.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			fHandled = true;
		}
		else if (nId == R.id.shuffle_mode_on)
		{
			// The shuffle entries change the mode without a toast and leave fHandled false, so
			// they also pass to the base class.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (nId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (nId == R.id.repeat_mode_off)
		{
			// Repeat entries are handled only while a playlist is loaded.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				fHandled = true;
			}
		}
		else if (nId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				fHandled = true;
			}
		}
		else if (nId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				fHandled = true;
			}
		}
		else if (nId == R.id.share)
		{
			// When the service has a track, its now-playing text is shared, plus the URI for a
			// remote track. Otherwise the playlist's current track is described. An empty result
			// falls back to the app name.
			String strToShare = "";
			boolean fPlaying = ((audioService != null) && (audioService.hasTrack()));
			if (fPlaying)
			{
				String strTitle = audioService.getNowPlayingText();
				if ((strTitle != null) && (strTitle.length() > 0) &&
					(! strTitle.equals(getString(R.string.no_track))))
				{
					strToShare = getString(R.string.listening_to, strTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if ((currentTrack != null) && (currentTrack.isRemote()))
				{
					if (strToShare.length() > 0)
						strToShare += " ";
					strToShare += currentTrack.uri;
				}
			}
			else if (playlist != null)
			{
				int nCurrentTrack = playlist.getCurrentIndex();
				if (nCurrentTrack != -1)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					strToShare = describeTrack(currentTrack);
				}
			}
			if (strToShare.length() == 0)
				strToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, strToShare);
			startActivity(shareIntent);
			fHandled = true;
		}
		if (! fHandled)
			fHandled = super.onOptionsItemSelected(item);
		return fHandled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved each time the screen leaves the foreground.
		savePosition();
		retainedForConfig = false;
	}

	/**
	 * Fills in dialog fields with current values
	 *
	 * @param id     The ID of the dialog
	 * @param dialog The dialog to be modified
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == SHOWING_TRACK_INFO_DIALOG_NUMBER)
		{
			// Fills dialog 2 from the trackInfo fields. Artist, album, year, stream info and
			// description each show their heading, line and text only when non-empty, and an empty
			// title shows track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									   trackInfoTitle :
									   getString(R.string.track_has_no_title)));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				boolean fHaveArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
				if (fHaveArtist)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				boolean fHaveAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
				if (fHaveAlbum)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				boolean fHaveYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
				if (fHaveYear)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				boolean fHaveShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
				if (fHaveShoutcast)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				boolean fHaveDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
				if (fHaveDescription)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description has been laid out,
						// restoring the trackInfoScrollY saved in onSaveInstanceState.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_NUMBER)
		{
			// Preparing dialog 3 starts the info work. Live tracks load stream info unless their
			// URL last failed, assets are read through their file descriptor, and other tracks go
			// through StreamMetadataTask. With no pending track, an error Runnable is posted
			// instead.
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				if (track.type.isLive())
				{
					if (hasNewHtml(track.uri))
					{
						pendingTrack = track;
						Audio51714StreamInfoCallback receiver =
								new Audio51714StreamInfoCallback(this, track);
						StreamInfoTask task = new StreamInfoTask(receiver);
						trackInfoTask = task;
						task.execute(new String[] {track.uri});
					}
					else
					{
						// show what we got last time
						showTrackInfo(track, LoadResult.empty());
					}
				}
				else
				{
					pendingTrack = track;
					Audio51714TrackInfoReceiver receiver =
							new Audio51714TrackInfoReceiver(this, track);
					if (track.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(receiver);
						trackInfoTask = task;
						try
						{
							// asset filenames are relative to the playlist folder
							String strUri = track.uri;
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder opens "a.mp3".
							String strFolder = playlist != null ? playlist.folder : null;
							String strPath = (((strFolder != null) && (! "".equals(strFolder))) ?
									strFolder + "/" + strUri : strUri);
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(strPath)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the task and pending track are
							// dropped and a fallback Runnable for the track is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Audio51714TrackInfoFallback(this, track));
							}
						}
					}
					else
					{
						StreamMetadataTask task = new StreamMetadataTask(receiver);
						trackInfoTask = task;
						task.execute(new String[] {track.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Audio51714TrackInfoError(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat menu items that match the preferences
	 *
	 * @param menu The menu to prepare
	 * @return Value saying whether or not menu is prepared
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu items that match the stored modes, so the menu
		// follows the preferences rather than the playlist.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null)
			{
				int nMenuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = shuffleSubMenu.findItem(nMenuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode nRepeatMode = getRepeatMode();
				int nMenuId = R.id.repeat_mode_off;
				switch (nRepeatMode)
				{
					case ONE_TRACK:
					{
						nMenuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						nMenuId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem item = repeatSubMenu.findItem(nMenuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Set the pending sound if permission was granted
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		// The request code is the sound type set in requestStoragePermission. A grant sets the
		// pending track as that sound. The pending request is cleared in every case, including
		// codes passed to the base class.
		switch(requestCode)
		{
			case SET_RINGTONE_RING:
			{
				if (grantResults.length > 0 && grantResults[0] ==
											   PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_RINGTONE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] ==
											   PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_RINGTONE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] ==
											   PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Applies only to an expandable list. The manager's last status decides whether to expand
		// again (EXPANDED) or to load the saved file with the standard max age (SAVED).
		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Audio51714_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
			}
		}
	}

	/**
	 * Restore input view state
	 *
	 * @param savedState Saved bundle
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is kept across a configuration change, and cleared again in
		// onPause.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save information about onscreen information dialogs
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);
		// A pending track is saved so onCreate can treat track info as still pending. The dialog's
		// scroll position is read only while dialog 2 is showing.
		if (pendingTrack != null)
			outState.putParcelable(GETTING_TRACK_INFO_DIALOG, pendingTrack);
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_DIALOG, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT_VALUE, statusText);
	}

	/**
	 * Bind to the audio service and register broadcast receivers
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Binding starts only once; serviceBinding blocks a second bind until onStop clears it.
		playerType = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.evriren.bestapp.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcaster once and stays until onStop, so
		// broadcasts reach only a started screen.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.evriren.bestapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcaster.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evriren.bestapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evriren.bestapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evriren.bestapp.Audio51714.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcaster.registerReceiver(playlistReceiver, filter);
		}
		// The playback area is refreshed at once. With no service reference yet, this shows the
		// no_track state until onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Save playlist before we lose focus
	 */
	@Override
	protected void onStop()
	{
		// An expandable list is saved unless the manager is already saving or expanding. Then the
		// cache sync task is cancelled, the service unbound and the three receivers unregistered.
		super.onStop();
		// save playlist
		if (playlistExpandable && ! Audio51714_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// shut down cache sync task if running
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The title and seek bar views are dropped, so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int nColor, int nAccentColor)
	{
		// -1 means no swatch: the controls keep their background, and the accent is still applied.
		if (nColor != -1)
		{
			swatchColor = nColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}
		applyToolbarTheme(nAccentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets content view for this activity
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/***** Private Data *****/

	private static final String PLAYLIST_MODE_VALUE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_VALUE = "REPEAT_MODE";
	/**
	 * Key for the list position in getPreferences; the player state and current track keys below
	 * are written to the same file.
	 */
	private static final String POSITION_VALUE = "listIndex";
	private static final String PLAYER_STATE_VALUE = "playerState";
	private static final String CURRENT_TRACK_VALUE = "currentTrack";
	private static final String SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_DIALOG = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_VALUE = "StatusText";
	private static final String EVENT_SUFFIX = "_event";
	protected static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String PLAYLIST_PREFS_NAME = "com.evriren.bestapp.AudioActivity";
	private static final String PLAYLIST_FILENAME = "Audio51714_playlist.json";
	/**
	 * 86,400,000 ms is 24 hours; passed to the manager as the max age of a playlist load.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;
	/**
	 * progressUpdater refreshes the seek bar at this interval, one second.
	 */
	private static final int DELAY_MILLISECONDS = 1000;
	/**
	 * Context menu group ids. onCreateTrackContextMenu and onContextItemSelected switch on them,
	 * while the item id carries the track position.
	 */
	protected static final int MENU_RING_CONTEXT_MENU_GROUP_ID = 1;
	protected static final int MENU_NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
	protected static final int MENU_ALARM_CONTEXT_MENU_GROUP_ID = 3;
	protected static final int MENU_SHARE_CONTEXT_MENU_GROUP_ID = 4;
	protected static final int MENU_INFO_CONTEXT_MENU_GROUP_ID = 6;
	protected static final int MENU_QUEUE_CONTEXT_MENU_GROUP_ID = 11;
	protected static final int MENU_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
	protected static final int MENU_CACHE_CONTEXT_MENU_GROUP_ID = 13;
	protected static final int MENU_PLAY_CONTEXT_MENU_GROUP_ID = 14;
	protected static final int MENU_STREAM_CONTEXT_MENU_GROUP_ID = 15;
	protected static final int MENU_PAUSE_CONTEXT_MENU_GROUP_ID = 16;
	protected static final int MENU_STOP_CONTEXT_MENU_GROUP_ID = 17;
	protected static final int MENU_RESET_CONTEXT_MENU_GROUP_ID = 18;
	protected static final int MENU_UNCACHE_CONTEXT_MENU_GROUP_ID = 19;
	// permission request codes for the sound types
	private static final int SET_RINGTONE_RING = 1;
	private static final int SET_RINGTONE_NOTIFICATION = 2;
	private static final int SET_RINGTONE_ALARM = 3;
	/**
	 * Dialog ids: 2 shows track info, 3 shows progress while it is fetched.
	 */
	private static final int SHOWING_TRACK_INFO_DIALOG_NUMBER = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_NUMBER = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean sEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int swatchColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcaster;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Read by onPrepareDialog to fill dialog 2, and saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched and its running task. The task is cancelled from the
	 * progress dialog or onDestroy, and cleared by showTrackInfo.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL last marked bad, compared in hasNewHtml. It is volatile, so a write made on another
	 * thread is visible to later reads.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedForConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameId = -1;
	/**
	 * The sound request carried across the permission steps; -1 in both means nothing is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours, used until applyToolbarTheme resolves the theme's.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, and serviceBinding marks a bind already
	 * requested. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * The next visibility for blinkTimer; starting false makes the first tick hide the time.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so its Runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; consumed once by
	 * refreshAdapter or onServiceConnected.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the binder's serviceReference. The screen is refreshed, and
			// blinking resumes if this playlist is paused in the service.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && (isPlayingThisPlaylist()) &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					// When the service already holds this same playlist, the activity adopts the
					// service's object so both work on one list. An empty or missing service list
					// gets this playlist instead. A different non-empty playlist is left alone.
					if (playlist.isSamePlaylist(serviceList))
					{
						// use the service's copy of this playlist
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// service has no valid playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// Here the pending auto-play track starts without the stopped-or-paused check that
				// refreshAdapter applies.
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
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache service is pointed at audio_cache.dat, then merges this screen's
			// Audio51714_cache.dat.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentItem("audio_cache.dat");
			cacheService.loadAndMerge("Audio51714_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time between visible and invisible; nothing happens
			// until the view has been looked up.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ?
						View.VISIBLE :
						View.INVISIBLE);
				titleVisible = ! titleVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Rescheduling stops once the service or seek bar is gone, for example after onStop
			// clears seekBar, or once the service is no longer playing.
			if ((audioService == null) || (seekBar == null)) return;
			int nPosition = audioService.getPosition();
			if (nPosition != -1)
			{
				seekBar.setProgress(nPosition);
				String strProgressText = TimeFormatter.format(nPosition);
				setCurrentTime(strProgressText);
			}
			else
			{
				// A position of -1 is written to the seek bar as is, and the time shows 0:00.
				seekBar.setProgress(nPosition);
				String strProgressText = "0:00";
				setCurrentTime(strProgressText);
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, DELAY_MILLISECONDS);
		}
	};
}
