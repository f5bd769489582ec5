/*
 * Drives each of nineteen playlist manager services, picked by number, through LOAD, EXPAND, SAVE
 * and CANCEL requests by invoking its onHandleIntent directly, then turns the local broadcasts it
 * sent into "NAME STATUS" strings. setUp starts a local MockWebServer and listens for the five
 * broadcast actions under the manager's prefix. It also swaps the service's base context so that
 * string-array ids 1 to 4 return an in-memory list holding one remote M3U playlist. Each manager
 * keeps its playlist in a static Playlist field, which the tests find by reflection to seed before
 * EXPAND, clear before LOAD and read afterwards.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each playlist manager's LOAD, EXPAND, SAVE and CANCEL, started as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key starts with this prefix, both in requests and in the STATUS extra of
     * broadcasts, and unlike action and broadcast names it does not change with the manager's
     * number.
     */
    private static final String EXTRA = "com.evriren.bestapp.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each number names a class Audio<n>_PlaylistManager, its actions, broadcasts and save
        // file, and the runner makes one test instance per number, shown as the case name.
        for (String n : "51651 51659 51663 51670 51693 51695 51714 51733 51739 51752 51765 51823 51834 51850 51932 51945 51984 51993 51997".split(" "))
            list.add(new Object[] {n});
        return list;
    }

    private final String number;
    private final String prefix;
    private final String filename;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final List<Intent> received = new ArrayList<>();
    private IntentService manager;
    private Class<? extends IntentService> managerClass;

    public PlaylistManagerTest(String number) {
        this.number = number;
        // For 51651 this is "com.evriren.bestapp.Audio51651.PlaylistManager."; requests append
        // "action.X" and broadcasts "broadcast.X".
        this.prefix = "com.evriren.bestapp.Audio" + number + ".PlaylistManager.";
        this.filename = "Audio" + number + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the playlist URL built below must read
        // getPort only after start.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        // A filter with the DEFAULT category also matches broadcasts that carry that category, and
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Matching broadcasts collect in order in received, and handle clears the list before each
        // request.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        managerClass = Class.forName("com.evriren.bestapp.Audio" + number + "_PlaylistManager").asSubclass(IntentService.class);
        // Only onCreate is run, because handle feeds each request straight to onHandleIntent on
        // the test thread, one at a time.
        manager = Robolectric.buildService(managerClass).create().get();
        // The four track arrays a screen ships, here one remote M3U playlist expansion fetches.
        final String[][] arrays = {{"http://127.0.0.1:" + server.getPort() + "/list.m3u"}, {"Remote"}, {""}, {"playlist"}};
        final Resources base = app.getResources();
        // Replacing ContextWrapper's private mBase makes the service's getResources return the
        // wrapper below, whose getStringArray answers ids 1 to 4 from arrays; ids 0 or 5 would
        // throw ArrayIndexOutOfBoundsException.
        Field mBase = ContextWrapper.class.getDeclaredField("mBase");
        mBase.setAccessible(true);
        final Context context = (Context) mBase.get(manager);
        mBase.set(manager, new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                // The new Resources reuses the real assets, metrics and configuration so other
                // lookups keep working, and only getStringArray is overridden.
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return arrays[id - 1];
                    }
                };
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // setUp starts a fresh server for every test, so each one is shut down afterwards.
        server.shutdown();
    }

    /**
     * Returns the first static field of type Playlist the manager declares, made accessible, and
     * fails the test if none exists.
     */
    private Field playlistField() {
        for (Field f : managerClass.getDeclaredFields())
            if (f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return f;
            }
        throw new AssertionError("no static playlist in " + managerClass);
    }

    /** Runs one request the way the service's worker does, and gives back the broadcasts it sent. */
    private List<String> handle(String action, Intent extras) throws Exception {
        // For LOAD the action is prefix + "action.LOAD", and the component is set explicitly to
        // the manager class.
        Intent intent = new Intent(prefix + "action." + action, null, app, managerClass).putExtras(extras);
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        received.clear();
        onHandleIntent.invoke(manager, intent);
        // Broadcasts posted to the main looper reach the receiver only when it is idled, so result
        // would otherwise miss them.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // An action ending "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
            // "PLAYLIST_NOT_LOADED STALE"; without STATUS only the name is kept.
            result.add(i.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return result;
    }

    private Intent load(long maxAge) {
        // A MAX_AGE_MILLISECS of 86400000 is one day, and the test shows that 0 loads a file of
        // any age.
        return new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The key and id seeded here are held by the manager before EXPAND, and the id checked
        // after the later LOAD is this one, read back through save and load.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.key = "Audio" + number + "/playlist";
        seed.id = "com.evriren.bestapp.Audio" + number;
        try {
            playlistField().set(null, seed.build());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        // Resource ids 1 to 4 pick the rows of arrays in setUp, and SAVE_AFTER_EXPANDING adds the
        // PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsTheRemotePlaylist() throws Exception {
        server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n#EXTINF:215,Song\nsong.mp3\n"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle("EXPAND", expand()));
        assertEquals("/list.m3u", server.takeRequest().getPath());
        // With the static playlist cleared, anything read afterwards can only come from the saved
        // file.
        playlistField().set(null, null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle("LOAD", load(86400000L)));
        Playlist loaded = (Playlist) playlistField().get(null);
        assertEquals("com.evriren.bestapp.Audio" + number, loaded.id);
        assertEquals(2, loaded.size());
        assertEquals("Radio", loaded.getItem(0).title);
        // The entry whose EXTINF length is -1 must load as a live type.
        assertTrue(loaded.getItem(0).type.isLive());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/song.mp3", loaded.getUri(1));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", filename)));

        // A playlist saved two days ago is stale under a one-day limit, and fresh without one.
        File file = app.getFileStreamPath(filename);
        // Only the timestamp field is rewritten, to two days before now, and the rest of the saved
        // JSON is kept.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle("LOAD", load(86400000L)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle("LOAD", load(0L)));
    }

    @Test
    public void reportsMissingFilesFailedFetchesAndCancels() throws Exception {
        // Nothing has been saved in this test yet, so LOAD reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle("LOAD", load(0L)));

        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 for the list gives ERROR with ERROR_EXPANDING, and no PLAYLIST_SAVED follows.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle("EXPAND", expand()));

        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that exists but is not a playlist gives ERROR_LOADING, which differs from
        // NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle("LOAD", load(0L)));

        // CANCEL goes through onStartCommand, as a start from a screen would, and the LOAD handled
        // next reports CANCELLED_LOADING, so the cancel already holds when that request runs.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle("LOAD", load(0L)));
        // An expand that finds a cancel already made reports it once, and as cancelled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 2);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle("EXPAND", expand()));
    }
}
