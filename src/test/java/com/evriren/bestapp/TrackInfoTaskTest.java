/*
 * Runs the three track info tasks as a screen would: execute, block on get, then idle the main
 * looper so the result posted to the UI thread reaches the callback. StreamInfoTask is pointed at
 * a MockWebServer stream URL, and what its callback receives collects in order in got: LoadResult
 * objects, or "url code" strings, which the tests show are followed by LoadResult.empty().
 * AssetInfoTask and StreamMetadataTask read tags through ShadowMediaMetadataRetriever, and a
 * source with no tags registered gives the listener null.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final MockWebServer server = new MockWebServer();
    /** What the callbacks got, in order. */
    private final List<Object> got = new ArrayList<>();

    /**
     * Errors are stored as "url code" strings so one list keeps both kinds in the order they
     * arrived.
     */
    private final StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
        @Override
        public void onResult(LoadResult result) {
            got.add(result);
        }

        @Override
        public void onError(String url, int code) {
            got.add(url + " " + code);
        }
    };

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Runs the task as a screen does and returns what its callback got on the UI thread. */
    private List<Object> run(TrackInfoTask task, Object input) throws Exception {
        // get blocks until the background work ends, but the callback is posted to the main looper
        // and runs only when it is idled.
        task.execute(input);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The shared list is returned, so callers clear it first.
        return got;
    }

    /** Serves the body as the status page, runs a stream info task on the stream's URL and returns what its callback got. */
    private List<Object> status(String body) throws Exception {
        got.clear();
        server.enqueue(new MockResponse().setBody(body));
        // The stream URL's path is "/;stream.mp3", and the task asks the same server for
        // "/7.html", so the body served is read as the status page.
        return run(new StreamInfoTask(callback), server.url("/;stream.mp3").toString());
    }

    /** The figures of a result, in the status line's order, then its song title. */
    private static String figures(List<Object> got) {
        // Exactly one callback must have arrived, and it must be a LoadResult.
        assertEquals(1, got.size());
        LoadResult r = (LoadResult) got.get(0);
        return r.currentListeners + " " + r.status + " " + r.peakListeners + " " + r.maxListeners + " "
                + r.uniqueListeners + " " + r.bitrate + " " + r.getSongTitle();
    }

    @Test
    public void streamInfoGivesTheFiguresOfTheServersStatusPage() throws Exception {
        // "3,1,7,50,2,128,Artist - Song, Live" reads as current 3, status 1, peak 7, max 50,
        // unique 2 and bitrate 128, and the song title is the rest, commas included.
        assertEquals("3 1 7 50 2 128 Artist - Song, Live", figures(status("<html><body>3,1,7,50,2,128,Artist - Song, Live</body></html>")));
        assertEquals("/7.html", server.takeRequest().getPath());
    }

    @Test
    public void missingFieldsReadZeroAndOfflineStaysAResult() throws Exception {
        // "0,0,4,,5" gives max 0 for the empty field and bitrate 0 for the missing one, with an
        // empty title, and a status of 0 still comes as a result, not an error.
        assertEquals("0 0 4 0 5 0 ", figures(status("<html><body>0,0,4,,5</body></html>")));
    }

    @Test
    public void aPageThatIsNoStatusLineIsABadUrl() throws Exception {
        String url = server.url("/;stream.mp3").toString();
        // A non-numeric field ("one"), or a page with no figures at all, gives code -3 and then an
        // empty result.
        assertEquals(List.of(url + " -3", LoadResult.empty()), status("3,one,7,50,2,128,Song"));
        assertEquals(List.of(url + " -3", LoadResult.empty()), status("<html><body>Not found</body></html>"));
    }

    @Test
    public void aServerThatIsDownIsABadUrlAndAnHttpErrorIsNot() throws Exception {
        // A 503 reply gives code -2; once the server is shut down, the same URL gives -1.
        server.enqueue(new MockResponse().setResponseCode(503));
        String url = server.url("/").toString();
        assertEquals(List.of(url + " -2", LoadResult.empty()), run(new StreamInfoTask(callback), url));
        server.shutdown();
        got.clear();
        assertEquals(List.of(url + " -1", LoadResult.empty()), run(new StreamInfoTask(callback), url));
    }

    /** Runs a tag task as a screen does and returns what its listener got. */
    private TrackInfo tags(TrackInfoTask task, Object input) throws Exception {
        got.clear();
        // The listener must have been called exactly once.
        assertEquals(1, run(task, input).size());
        return (TrackInfo) got.get(0);
    }

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void assetInfoReadsTheTagsOfTheAssetOrNoneAtAll() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // The descriptor spans bytes 0 to 10 of an empty temp file, and the tags are registered
        // under a source made from the same descriptor, offset and length.
        AssetFileDescriptor tagged = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        addTags(DataSource.toDataSource(tagged.getFileDescriptor(), 0, 10));
        TrackInfo info = tags(new AssetInfoTask(got::add), tagged);
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);
        // A fresh descriptor on the same file has no tags registered for it, so the listener gets
        // null.
        assertNull(tags(new AssetInfoTask(got::add), new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10)));
    }

    @Test
    public void streamMetadataReadsTheTagsOfTheRemoteFileOrNoneAtAll() throws Exception {
        // The URL serves only as the key for the registered tags; the second URL has none, so null
        // comes back.
        addTags(DataSource.toDataSource("http://127.0.0.1:8000/tagged.mp3"));
        TrackInfo info = tags(new StreamMetadataTask(got::add), "http://127.0.0.1:8000/tagged.mp3");
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);
        assertNull(tags(new StreamMetadataTask(got::add), "http://127.0.0.1:8000/plain.mp3"));
    }
}
