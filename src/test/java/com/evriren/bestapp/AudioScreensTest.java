/*
 * Runs one set of tests against every audio screen listed in screens(). Each screen is opened only
 * through its launcher entry, and the tests check playback controls, saved modes and lists, track
 * info dialogs, sharing, service binding and setting sounds. setUp starts two local web servers,
 * binds AudioService through StartedServices and opens the screen; tearDown ends all three so the
 * fixed ports and the service are free for the next parameter. Loading, playback and fetches
 * finish on later turns, so each action is followed by settle() or until(), which give turns to
 * the main thread and the started services until a condition holds.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each audio screen's jobs, started from the launcher, with the remote files and the remote
 * playlist on 127.0.0.1:8001 and the stream server on 127.0.0.1:8000, as the track arrays name them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * The {0} name puts the screen's string into each test's name; each string must match a string
     * resource named "<screen>_activity_title" and a launcher entry with that title, or open()
     * fails.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Nineteen screens, so the whole class runs nineteen times.
        return Arrays.asList(new Object[][] {{"Audio51651"}, {"Audio51659"}, {"Audio51663"}, {"Audio51670"}, {"Audio51693"}, {"Audio51695"}, {"Audio51733"}, {"Audio51739"}, {"Audio51752"},
                {"Audio51765"}, {"Audio51834"}, {"Audio51850"}, {"Audio51932"}, {"Audio51945"}, {"Audio51984"}, {"Audio51993"}, {"Audio51997"},
                {"Audio51714"}, {"Audio51823"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Owns the services started during a test: setUp binds AudioService through it, its runUntil
     * drives every wait here, and tearDown destroys them.
     */
    private final StartedServices services = new StartedServices();
    private final MockWebServer remote = new MockWebServer();
    private final MockWebServer stream = new MockWebServer();
    /**
     * The remote dispatcher reads this at each .m3u request, so a test that assigns it before a
     * refresh changes what is fetched; the default lists one entry titled Remote tune at the
     * relative path tune.mp3.
     */
    private String playlistFile = "#EXTM3U\n#EXTINF:1,Remote tune\ntune.mp3\n";
    /**
     * The bound service instance; tests check playback on it directly rather than through the
     * screen's views.
     */
    private AudioService audio;
    /**
     * Replaced by each open(), so tearDown and reopen() always end the screen opened last.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay, which the
        // screen shows as a total time of 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        remote.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths ending in .m3u get the current playlistFile; every other path gets a body
                // of 1000 zero bytes.
                return request.getPath().endsWith(".m3u") ? new MockResponse().setBody(playlistFile)
                        : new MockResponse().setBody(new Buffer().write(new byte[1000]));
            }
        });
        // Fixed ports mean tearDown must shut each server down before the next parameter starts
        // them again.
        remote.start(8001);
        stream.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The test expects the 9 in this body among the info dialog's figures, and Band -
                // Song as the stream's playing title.
                return new MockResponse().setBody("<html><body>7,1,9,50,5,128,Band - Song</body></html>");
            }
        });
        stream.start(8000);
        audio = services.bind(AudioService.class);
        open();
    }

    @After
    public void tearDown() throws Exception {
        // The screen stops as on a device, so that its receivers don't act on the next test's broadcasts.
        controller.pause().stop().destroy();
        // Destroys what StartedServices started, including the AudioService bound in setUp.
        services.destroyAll();
        remote.shutdown();
        stream.shutdown();
    }

    /** Taps the screen's entry in the launcher and starts what it sends, until its list shows. */
    private void open() throws Exception {
        // setupActivity takes the launcher through create, start and resume, so its list is
        // filled.
        Launcher launcher = Robolectric.setupActivity(Launcher.class);
        // The list is the launcher's whole content view, so it is the first child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // For the first parameter this reads the resource Audio51651_activity_title; getIdentifier
        // returns 0 for a missing name, and getString then throws.
        String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
        // Clicks every entry whose text equals the title; getNextStartedActivity below takes only
        // the first intent started.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i)))
                shadowOf(list).performItemClick(i);
        // Robolectric records the click's intent instead of starting the screen, so the test
        // builds the activity from that intent's component class itself.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // setup() runs create, start, postCreate and resume and makes the screen visible; passing
        // the intent keeps any extras the launcher put on it.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        assertEquals(title, activity.getTitle().toString());
        // The list is filled on a later turn, so this waits for at least one row before any test
        // indexes rows.
        services.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0);
    }

    private void reopen() throws Exception {
        // Ends the screen as tearDown does, so a test can check what it kept, such as modes and
        // the saved list, when it opens again.
        controller.pause().stop().destroy();
        open();
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String rowTitle(int index) {
        // Reads the adapter's item, not the row view, so it also works for rows that are not laid
        // out.
        return ((PlaylistAdapter) rows().getAdapter()).getItem(index).title;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void until(BooleanSupplier done) throws Exception {
        services.runUntil(done);
    }

    /** Lets the main thread and the started services take one turn. */
    private void settle() throws Exception {
        boolean[] turned = {false};
        // The condition is false on its first check, because the assignment sets the flag and the
        // negation of true is false, and it is true on every later check.
        services.runUntil(() -> turned[0] || !(turned[0] = true));
    }

    private void click(int id) throws Exception {
        // performClick runs the listener at once; settle() then lets any work it posted or started
        // take a turn.
        activity.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        // clickMenuItem delivers the item to the screen's options handler without the menu being
        // shown.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private void contextMenu(int group, int index) throws Exception {
        // The item id is the row index and the group picks the action, so contextMenu(6, 2) asks
        // for row 2's info; onContextItemSelected is called directly, with no long press or open
        // menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        settle();
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() {
        // The remote playlist entry is expanded into the track it lists.
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Morning", rowTitle(0));
        assertEquals("Remote tune", rowTitle(4));
    }

    @Test
    public void playsTheTappedTrackAndTheControlsDriveIt() throws Exception {
        // Tapping row 1 starts Evening; its view holder exists because setup laid the list out.
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        until(() -> audio.isPlaying());
        assertEquals("Evening", audio.getCurrentItem().title);
        // The 60000 ms duration from setUp appears as 1:00 once the screen has read it.
        until(() -> text(R.id.time_total).equals("1:00"));
        click(R.id.pause);
        until(() -> audio.isPaused());
        // While paused the current time blinks; playing again leaves it steady.
        View time = activity.findViewById(R.id.time_current);
        // Idling advances the main looper's clock and runs the blink steps posted within those 600
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        until(() -> audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Each wait also requires isPlaying, so next and prev must start playback of the new
        // track, not only select it.
        click(R.id.next);
        until(() -> audio.isPlaying() && "Remote tune".equals(audio.getCurrentItem().title));
        click(R.id.prev);
        until(() -> audio.isPlaying() && "Evening".equals(audio.getCurrentItem().title));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is driven in the order a drag produces: start tracking, a change from the
        // user, stop tracking; setProgress first keeps the bar's own value at 30000 for code that
        // reads it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();
        // 30000 ms of a 60000 ms track shows as 0:30, so the check on 0:3 still passes if a few
        // more seconds have played.
        until(() -> audio.getPosition() >= 30000 && text(R.id.time_current).startsWith("0:3"));
        menu(R.id.stop);
        until(() -> audio.isStopped());
    }

    @Test
    public void aScreenLeftWhilePausedNoLongerBlinksItsTime() throws Exception {
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        until(() -> audio.isPlaying());
        click(R.id.pause);
        until(() -> audio.isPaused());
        // Keeps the old screen's view; after reopen it belongs to the destroyed screen, and its
        // visibility must stay put, so nothing still posts blink steps to it.
        View time = activity.findViewById(R.id.time_current);
        reopen();
        // The time may be hidden or shown when the screen is left; only that it no longer changes
        // is checked.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(shown, time.getVisibility());
    }

    /** The options menu as the screen shows it now. */
    private Menu optionsMenu() {
        // Calling onPrepareOptionsMenu after onCreateOptionsMenu lets the screen set the check
        // marks from its current modes.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() throws Exception {
        // The modes are chosen through the menu and checked after reopen(), so they must be kept
        // outside the destroyed screen.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        reopen();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The indicators step the modes on: shuffle off, and repeat from all songs to off.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        reopen();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesIt() throws Exception {
        // Asked before anything plays, the screen only shows a toast naming the lack of a current
        // track.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Row 0 is Morning, the title the share text must contain.
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        until(() -> audio.isPlaying());
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // A chooser carries the real send intent in EXTRA_INTENT; otherwise the started intent is
        // itself the send.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT) != null ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The message argument prints the actual text if it lacks the listening_to string
        // formatted with Morning.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.listening_to, "Morning")));
    }

    @Test
    public void refreshExpandsAndSavesTheListAndReopeningLoadsIt() throws Exception {
        // Adds a second entry, a stream on the 8000 server titled Live radio with the M3U length
        // -1, so the expanded list grows from 5 rows to 6.
        playlistFile = "#EXTM3U\n#EXTINF:1,Remote tune\ntune.mp3\n#EXTINF:-1,Live radio\nhttp://127.0.0.1:8000/\n";
        menu(R.id.refresh);
        until(() -> rows().getAdapter().getItemCount() == 6);
        assertEquals("Live radio", rowTitle(5));
        // Reopening loads the saved list and fetches nothing.
        int fetched = remote.getRequestCount();
        reopen();
        assertEquals(6, rows().getAdapter().getItemCount());
        assertEquals(fetched, remote.getRequestCount());
    }

    /** Asks for a track's info and waits for its dialog. */
    private void trackInfo(int index) throws Exception {
        // Group 6 with the row index as item id asks for that row's info.
        contextMenu(6, index);
        // startsWith rather than equals because a stream's title has its playing song appended;
        // comparing with this row's title also keeps a dialog left from another row from passing.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && infoText(R.id.title_text).startsWith(rowTitle(index)));
    }

    private void closeTrackInfo() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Robolectric prepares a managed dialog only when it creates it, where a device prepares it
        // at each showDialog; removing it makes the next showing prepare it as a device does.
        activity.removeDialog(2);
    }

    private String infoText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A field the dialog hides reads as null, so tests assert null for data a track lacks; a
        // visible field must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsTrackInfoForTheStreamATaggedFileAndAnUntaggedAsset() throws Exception {
        // Row 3 is the stream; its title gets Band - Song from the status page after a blank line.
        trackInfo(3);
        assertEquals("Live radio\n\nBand - Song", infoText(R.id.title_text));
        closeTrackInfo();
        // The latest dialog is still the one just closed, so its views can be read for the 9 from
        // the stream server's body.
        assertTrue(infoText(R.id.shoutcast_text), infoText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_peak_listeners, 9)));

        // Metadata is keyed by the data source the screen gives MediaMetadataRetriever, so this
        // URL must equal the address the screen uses for the file.
        DataSource tagged = DataSource.toDataSource("http://127.0.0.1:8001/remote/tune.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Local Host");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        // Row 2 is the file from the remote playlist; its artist, album and year come from the
        // metadata above.
        trackInfo(2);
        assertEquals("Remote tune", infoText(R.id.title_text));
        assertEquals("Loopback Band", infoText(R.id.artist_text));
        assertEquals("Local Host", infoText(R.id.album_text));
        assertEquals("2023", infoText(R.id.year_text));
        closeTrackInfo();

        // Row 1 carries no tags, so its artist field is hidden while its description is shown.
        trackInfo(1);
        assertEquals("Evening", infoText(R.id.title_text));
        assertEquals(null, infoText(R.id.artist_text));
        assertEquals("An untagged track from the app", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsNoFigures() throws Exception {
        // With the status server down the fetch fails, yet the dialog still opens with the title
        // and keeps the figures hidden.
        stream.shutdown();
        trackInfo(3);
        assertTrue(infoText(R.id.title_text).startsWith("Live radio"));
        assertEquals(null, infoText(R.id.shoutcast_text));
    }

    @Test
    public void leavingTheScreenReleasesTheAudioServiceAfterTheServiceDropped() throws Exception {
        // One connection is bound here; it is told the service disconnected, as the system does
        // when a bound service's process dies.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(1, bound.size());
        bound.get(0).onServiceDisconnected(new ComponentName(app, AudioService.class));
        // Even after that drop, stopping the screen must unbind, leaving no connection.
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Starting again must bind anew, giving one connection after a turn.
        controller.start().resume();
        settle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Storage is mounted and its write permission granted, while WRITE_SETTINGS is denied so
        // the screen must ask for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Without the write-settings permission the screen asks for it first.
        contextMenu(2, 0);
        // The latest dialog is the screen's request; its positive button leads to the system's
        // write-settings page.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // That page is started for a result, which the test delivers itself after allowing the op.
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering RESULT_OK once the op is allowed lets the screen go on and set row 0 as the
        // notification sound.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // With the permission now held, groups 3 and 1 set the alarm and the ringtone for the same
        // row, with no further dialog handled.
        contextMenu(3, 0);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        contextMenu(1, 0);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
