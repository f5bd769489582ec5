/*
 * Drives AudioService directly with no screen: setUp creates the service, reads it back through
 * its binder, gives it a three-track playlist and records each state and seek broadcast it sends
 * locally. Tests send start commands or call the service, then run the main looper so preparation,
 * completion and broadcasts happen; advancing the looper's clock by a track's 1000 ms plays it
 * through. The states list lets a test check the exact order of Preparing, Playing, Paused and
 * Stopped.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound, handed a playlist and started the way the screens do it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each STATE extra received, in order of arrival.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * SEEK_POSITION values from broadcasts without a STATE extra.
     */
    private final List<Integer> positions = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // ShadowMediaPlayer plays from the media info registered for each URL, so port 1 is never
        // contacted; each track lasts 1000 ms with no preparation delay.
        String[] uris = {"http://127.0.0.1:1/one.mp3", "http://127.0.0.1:1/two.mp3", "http://127.0.0.1:1/three.mp3"};
        for (String uri : uris)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.evriren.bestapp.broadcast.STATE_CHANGED");
        filter.addAction("com.evriren.bestapp.broadcast.POSITION_CHANGED");
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // State broadcasts carry the STATE extra; any other is taken as a position change,
                // recorded as 0 if it lacks SEEK_POSITION.
                if (intent.hasExtra("com.evriren.bestapp.extra.STATE"))
                    states.add(intent.getStringExtra("com.evriren.bestapp.extra.STATE"));
                else
                    positions.add(intent.getIntExtra("com.evriren.bestapp.extra.SEEK_POSITION", 0));
            }
        }, filter);

        // The same start intent, with player type 0, goes to both create and onBind.
        Intent bind = new Intent("com.evriren.bestapp.audio.action.START", null, app, AudioService.class);
        bind.putExtra("com.evriren.bestapp.extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // Reads the instance back from the binder's serviceReference, as a bound client gets it.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();

        // The id matches the Audio51659 screen, which the deferred-play test uses to save and load
        // this playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio51659/playlist";
        builder.id = "com.evriren.bestapp.Audio51659";
        // Three titles with empty descriptions and type file, in the same order as uris.
        playlist = builder.addTracks(uris, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"file", "file", "file"}).build();
        service.setPlaylist(playlist);
        // With no auto start the service stays idle until a play command arrives, so states starts
        // empty.
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX, as for pause, next, previous and stop.
        if (trackIndex >= 0)
            intent.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", trackIndex);
        // Called directly with startId 1; idling then runs what it posted, including the
        // broadcasts the receiver records.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // Advancing 1000 ms lets the current track complete and any next one start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesSeeksAndSkipsThroughThePlaylist() {
        // With no preparation delay, one idle takes row 1 through Preparing to Playing.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // seekTo is a direct call rather than a command; it broadcasts the new position.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(500), positions);
        // The player's clock may have moved on by a few milliseconds since the seek.
        assertEquals(500, service.getPosition(), 50);

        send(service.getPauseAction(), -1);
        // A play for the paused current track resumes it, so the position stays near 500 instead
        // of restarting.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(500, service.getPosition(), 50);

        send(service.getNextAction(), -1);
        assertEquals("Three", service.getCurrentItem().title);
        // Two previous commands from Three step back through Two to One.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getCurrentItem().title);

        // Without repeat the playlist plays on to its end and stops there.
        states.clear();
        // From One: its end starts Two, Two's end starts Three, and Three's end stops with nothing
        // current.
        finishTrack();
        finishTrack();
        finishTrack();
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertEquals(null, service.getCurrentItem());
        send(service.getStopAction(), -1);
    }

    @Test
    public void repeatsOneTrackOrAllInANewOrderAtATracksEnd() {
        // With ONE_TRACK the end of Three starts Three again and the index stays 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals("Three", service.getCurrentItem().title);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With repeat all and shuffle, the last track's end reorders the list and play starts at
        // index 0, whichever track is now there.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("Playing", states.get(states.size() - 1));
        // Each pass over the list plays it in a new order.
        String first = order();
        // A new shuffle of three tracks can come out in the same order, so the loop allows up to
        // 30 track ends, about ten passes, for the order to change.
        for (int i = 0; i < 30 && order().equals(first); i++)
            finishTrack();
        assertNotEquals(first, order());
    }

    private String order() {
        // Titles joined in list order, e.g. OneTwoThree before any shuffle.
        String order = "";
        for (int i = 0; i < playlist.size(); i++)
            order += playlist.getItem(i).title;
        return order;
    }

    @Test
    public void aDeferredPlayHasItsPlaylistLoadedFirst() throws Exception {
        // Saves the playlist under the file name the load intent below names, then clears it from
        // the service so only that file can supply it.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio51659_playlist.json");
        service.setPlaylist(null);
        // The command carries what the service needs to fetch the playlist: its id, the manager's
        // action prefix and a PendingIntent that starts the manager's load service for the file.
        Intent play = new Intent("com.evriren.bestapp.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.evriren.bestapp.extra.TRACK_INDEX", 1);
        play.putExtra("com.evriren.bestapp.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.evriren.bestapp.extra.PLAYLIST_MANAGER_PREFIX", Audio51659_PlaylistManager.getActionPrefix());
        play.putExtra("com.evriren.bestapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio51659_PlaylistManager.createLoadIntent(app, "Audio51659_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);

        Intent load = shadowOf(app).getNextStartedService();
        // onHandleIntent is protected in IntentService, so it is run by reflection on a manager
        // built from the intent the service started.
        Method onHandleIntent = Audio51659_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildService(Audio51659_PlaylistManager.class, load).create().get(), load);
        // Idling delivers the loaded playlist to the service, which then plays the deferred index
        // 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }
}
