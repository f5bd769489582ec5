/*
 * Checks where Market39182.runIntent sends the user: to the store app's details link when
 * something can take it, and otherwise to the web page for whichever sublink the context's
 * resources give. The web cases make the shadow package manager resolve only registered browser
 * links, and change the sublink by wrapping the application context.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market39182Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void detailsSublinkOpensTheStoreApp() {
        // Without checkActivities, Robolectric records any started intent, so the market: link is
        // what opens.
        new Market39182().runIntent(app);
        assertEquals("market://details?id=com.evriren.bestapp", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAStoreAppEachSublinkKindOpensItsWebPage() {
        // From here only intents the package manager resolves can start, so the market: link
        // cannot, and the code falls back to a web page.
        shadowOf(app).checkActivities(true);
        // The three cases show the address follows the sublink's kind: http for the default
        // details link and for collection, https for dev.
        assertEquals("http://play.google.com/store/apps/details?id=com.evriren.bestapp", webPageFor(app));
        assertEquals("https://play.google.com/store/apps/dev?id=42", webPageFor(withSublink("dev?id=42")));
        assertEquals("http://play.google.com/store/collection/topselling", webPageFor(withSublink("collection/topselling")));
    }

    /** Lets a browser take every web link, runs the store link and returns what it opened. */
    private String webPageFor(Context context) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // Any package and class name will do; only the presence of the resolve entries matters.
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // All three addresses are registered on every call, so whichever one the sublink produces
        // resolves.
        for (String url : new String[] {"http://play.google.com/store/apps/details?id=com.evriren.bestapp",
                "https://play.google.com/store/apps/dev?id=42", "http://play.google.com/store/collection/topselling"})
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), browser);
        new Market39182().runIntent(context);
        // The wrappers pass startActivity on to app, so the result is read from its shadow.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /** A context whose resources give another store sublink. */
    private Context withSublink(final String sublink) {
        // Built on the app's assets, metrics and configuration; only the sublink string differs.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market39182_sublink ? sublink : super.getString(id);
            }
        };
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Only getApplicationContext() is overridden, so the changed sublink is reached through
        // the application context; the outer wrapper's own getResources() still gives the app's.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }
}
