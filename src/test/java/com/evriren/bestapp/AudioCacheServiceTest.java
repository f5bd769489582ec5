/*
 * Runs AudioCacheService under Robolectric against a MockWebServer on the loopback address,
 * starting it with the intents a screen sends and keying every check by the track's URL. setUp
 * registers one local receiver for the five result broadcasts and records each in broadcasts,
 * where received finds them. The tests wait with services.runUntil for a broadcast or a cache
 * state, then check the file, the cache entry and the cache file named with setCurrentItem.
 * tearDown unregisters, destroys the services and stops the server after each test.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    private final MockWebServer server = new MockWebServer();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final byte[] track = "ID3 a short track".getBytes();

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted, so the service sees usable shared storage in every
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port; url reads it back, so the URLs are known only after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        for (String action : new String[] {AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR})
            filter.addAction(action);
        // A filter must hold every category a broadcast carries for it to match, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroyAll();
        server.shutdown();
    }

    /**
     * An audio content type; the text/html response in failedDownloadsAreReportedUnderTheirTrack
     * shows that a non-audio type is reported as an error.
     */
    private MockResponse audio(byte[] body) {
        return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(body));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** The intent a screen starts the cache service with, for the track at url. */
    private Intent asTheScreens(String action, String url) {
        // The URL is also the key that getItem, getPath and isDownloaded take.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    /**
     * The first broadcast recorded with that action, or null; records pile up over a test unless
     * cleared.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    @Test
    public void downloadedTrackIsSavedLoadedBackAndDeleted() throws Exception {
        server.enqueue(audio(track));
        String url = url("/music/track.mp3");
        AudioCacheService service = services.create(AudioCacheService.class);
        service.setCurrentItem("test_audio_cache.dat");
        app.startService(asTheScreens(AudioCacheService.ACTION_DOWNLOAD, url));
        // The second half loads test_audio_cache.dat, so the wait is for BROADCAST_SAVED and not
        // only for the download.
        services.runUntil(() -> received(AudioCacheService.BROADCAST_SAVED) != null);
        File file = new File(service.getPath(url));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", server.takeRequest().getHeader("Accept"));
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap saved = AudioCacheService.getCacheMap("test_audio_cache.dat");
        services.destroy(AudioCacheService.class);

        // A fresh instance with its own cache file merges the first file in. The entry comes back
        // with the same path, in a map object other than the saved one, and the merged file is
        // then deleted.
        AudioCacheService next = services.create(AudioCacheService.class);
        next.setCurrentItem("test_next_cache.dat");
        next.loadAndMerge("test_audio_cache.dat");
        services.runUntil(() -> next.isDownloaded(url));
        assertNotSame(saved, AudioCacheService.getCacheMap("test_next_cache.dat"));
        assertEquals(file.getPath(), next.getPath(url));
        services.runUntil(() -> !app.getFileStreamPath("test_audio_cache.dat").exists());
        // A track already in the cache starts no download and does not put the service in the foreground.
        app.startService(asTheScreens(AudioCacheService.ACTION_DOWNLOAD, url));
        services.runUntil(() -> received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
        assertNull(shadowOf(next).getLastForegroundNotification());

        app.startService(asTheScreens(AudioCacheService.ACTION_DELETE, url));
        services.runUntil(() -> received(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(next.isDownloaded(url));
    }

    @Test
    public void tracksCachedBeforeACacheFileIsChosenStayInIt() throws Exception {
        server.enqueue(audio(track));
        String url = url("/early.mp3");
        AudioCacheService service = services.create(AudioCacheService.class);
        app.startService(asTheScreens(AudioCacheService.ACTION_DOWNLOAD, url));
        services.runUntil(() -> service.isDownloaded(url));
        // The track was cached before any file was chosen; choosing one keeps the entry rather
        // than starting from an empty map.
        service.setCurrentItem("test_chosen_cache.dat");
        assertTrue(service.isDownloaded(url));
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndNoDownloadedEntry() throws Exception {
        // 256 KB sent as 8192-byte chunks every 50 ms is 32 chunks over about 1.6 s, long enough
        // to cancel while the state is DOWNLOADING.
        server.enqueue(audio(new byte[256 * 1024]).throttleBody(8192, 50, TimeUnit.MILLISECONDS));
        String url = url("/slow.mp3");
        AudioCacheService service = services.create(AudioCacheService.class);
        app.startService(asTheScreens(AudioCacheService.ACTION_DOWNLOAD, url));
        services.runUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        services.runUntil(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getPath(url)).exists());
        // Nothing is left at the path or at the path with .part added.
        assertFalse(new File(service.getPath(url) + ".part").exists());
    }

    @Test
    public void failedDownloadsAreReportedUnderTheirTrack() throws Exception {
        // MockWebServer answers in request order whatever the path, so /missing.mp3, requested
        // first, gets the 404 and /page.mp3 gets the HTML page.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html>Not a track</html>"));
        AudioCacheService service = services.create(AudioCacheService.class);
        for (String url : new String[] {url("/missing.mp3"), url("/page.mp3")}) {
            // Cleared each round so received finds this URL's error and not the one before.
            broadcasts.clear();
            app.startService(asTheScreens(AudioCacheService.ACTION_DOWNLOAD, url));
            services.runUntil(() -> received(AudioCacheService.BROADCAST_ERROR) != null);
            assertEquals(url, received(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
            assertNotNull(received(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThereAndPlaysOnce() throws Exception {
        server.enqueue(audio(track));
        String url = url("/music/later.mp3");
        AudioCacheService service = services.create(AudioCacheService.class);
        service.setCurrentItem("test_first_cache.dat");
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("com.evriren.bestapp.test.PLAY"), 0);
        app.startService(asTheScreens(AudioCacheService.ACTION_DOWNLOAD, url)
                .putExtra("com.evriren.bestapp.extra.AUTOPLAY", true).putExtra("com.evriren.bestapp.extra.AUTOPLAY_INTENT", play));
        // The cache file is switched while the download is still QUEUED, so it finishes after
        // test_second_cache.dat is current.
        services.runUntil(() -> service.getItem(url).state == CacheItem.CacheState.QUEUED);
        service.setCurrentItem("test_second_cache.dat");
        services.runUntil(() -> received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        // The finished track is written to test_first_cache.dat, the file that was current when it
        // was asked for, and stays out of the new current map.
        assertFalse(service.hasItem(url));
        try (FileInputStream in = app.openFileInput("test_first_cache.dat")) {
            assertTrue(AudioCacheMap.read(in).isDownloaded(url));
        }
        // The PendingIntent is sent as an ordinary broadcast, which the application shadow
        // records; autoplay fires exactly once.
        long plays = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.evriren.bestapp.test.PLAY".equals(i.getAction())).count();
        assertEquals(1, plays);
    }
}
