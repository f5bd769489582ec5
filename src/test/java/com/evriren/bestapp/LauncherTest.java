/*
 * Checks that the launcher lists each screen from its string arrays and starts the matching class,
 * and that Up on a screen leads back to it.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        Launcher launcher = Robolectric.setupActivity(Launcher.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The arrays are parallel: entry i of launcher_titles opens class i of launcher_classes.
        String[] titles = launcher.getResources().getStringArray(R.array.launcher_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Each click's intent is taken before the next click, so the started intents line up
            // with the indices.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // The Market39182 entry opens the store page for this app rather than an activity of
            // its own.
            if (classes[i].equals(Market39182.class.getName()))
                assertEquals("market://details?id=com.evriren.bestapp", started.getDataString());
            else
                assertEquals(classes[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void upOnAScreenReturnsToTheLauncher() {
        Html66073 screen = Robolectric.setupActivity(Html66073.class);
        // android.R.id.home is the item id of the Up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        // Up must both start the launcher and finish the screen.
        assertTrue(screen.isFinishing());
    }
}
