/*
 * Starts SetRingtoneService for an asset track of one screen's playlist and a ringtone type, lets
 * StartedServices deliver the start, and runs until the service broadcasts RINGTONE_SET or ERROR.
 * For each of the ringtone, notification and alarm types, the default sound URI must give back the
 * asset's exact bytes, and its media row must have the matching IS_ flag set to 1. A track missing
 * from the assets must end in ERROR and leave the alarm default null.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.google.common.io.ByteStreams;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SET = "com.evriren.bestapp.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.evriren.bestapp.SetRingtoneService.ERROR";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * startService only records the intent here, so StartedServices is what creates the service
     * and hands it each start.
     */
    private final StartedServices services = new StartedServices();
    private final List<String> results = new ArrayList<>();
    /**
     * The receiver is kept in a field so tearDown can unregister the same instance.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getAction());
        }
    };

    @Before
    public void listenAsTheScreens() {
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying every service after unregistering keeps none of them alive into the next
        // test.
        services.destroyAll();
    }

    /** Starts the service as the screens do, for an asset track of Audio51651's playlist, and waits for its answer. */
    private String setAs(String track, int type) throws Exception {
        results.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The track name is looked up in the AUDIO_FOLDER given below: morning.mp3 exists there,
        // and missing.wav does not.
        intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_ITEM", new AudioItem("Chime", "", track, AudioItem.Type.ASSET));
        intent.putExtra("com.evriren.bestapp.SetRingtoneService.AUDIO_FOLDER", "Audio51651/playlist_413469_341420_51651");
        intent.putExtra("com.evriren.bestapp.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // Waits for the first broadcast and fails after 10 s; only that first action is returned.
        services.runUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void assetTrackBecomesTheRingtoneNotificationAndAlarmSound() throws Exception {
        // The expected bytes come straight from the source assets folder, relative to the working
        // directory.
        byte[] track = Files.readAllBytes(new File("src/main/assets/Audio51651/playlist_413469_341420_51651/morning.mp3").toPath());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // The same track is set three times in a row, once per type, and each pass checks only its
        // own type's default and flag.
        for (int i = 0; i < types.length; i++) {
            assertEquals(SET, setAs("morning.mp3", types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(track, ByteStreams.toByteArray(in));
            }
            // The flag is read from the row that the default URI points at.
            try (Cursor row = app.getContentResolver().query(sound, new String[] {flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
            }
        }
    }

    @Test
    public void missingTrackEndsInError() throws Exception {
        assertEquals(ERROR, setAs("missing.wav", RingtoneManager.TYPE_ALARM));
        // Nothing set the alarm sound in this test, so its default is still null after the
        // failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
