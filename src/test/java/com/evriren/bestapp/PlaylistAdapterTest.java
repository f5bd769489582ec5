/*
 * Builds a two-track playlist, shows it through PlaylistAdapter in a RecyclerView laid out inside
 * a Robolectric activity, and checks four things: the rows carry each track's title and
 * description, the first row starts activated, a tap on a row hands that row's position to the
 * listener, and getItem past the end gives null.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void showsTheTracksAndPassesTapsOnWithTheirPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // The four arrays run in parallel, so index 1 pairs "b.mp3" with title "B", description
        // "second" and type "asset".
        Playlist playlist = builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "asset"}).build();
        final List<Integer> taps = new ArrayList<>();
        // taps::add records every position the adapter passes on when a row is tapped.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
                null, playlist, R.layout.audio_list_row_audio51651);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // RecyclerView creates its rows only on layout, so measure and layout must run before
        // getChildCount; 800 px of height holds both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        assertEquals("B", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("second", ((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText().toString());
        // Row 0 is activated with no tap made.
        assertTrue(list.getChildAt(0).isActivated());
        list.getChildAt(1).performClick();
        assertEquals(1, (int) taps.get(0));
        assertEquals("b.mp3", adapter.getItem(1).uri);
        // Position 2 is one past the last of two tracks, and the adapter answers null instead of
        // throwing.
        assertNull(adapter.getItem(2));
    }
}
