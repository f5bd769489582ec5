/*
 * For each of three web screens, starts the launcher, taps the screen's row and builds the
 * activity from the intent that tap starts, then drives its WebView through the Robolectric
 * shadow. Links are tested by calling the screen's WebViewClient.shouldOverrideUrlLoading
 * directly: true means the screen dealt with the URL itself, and false lets the WebView load it,
 * which follow imitates by pushing the URL into the shadow's history. Expected links come from the
 * screen's own asset pages, scanned by links, so a test fails if a page loses a link it relies on.
 * Also covered: Back, special-scheme intents and their toasts when no app can take them,
 * downloads, the refresh item, and app links into another screen across recreation.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the web screens, each screen started from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name is both an activity class in the app's package and the asset folder holding
        // its pages.
        return Arrays.asList(new Object[][] {{"Html66073"}, {"Html66074"}, {"Html66117"}});
    }

    private final String screen;
    private final String first;

    public WebScreensTest(String screen) {
        this.screen = screen;
        this.first = "file:///android_asset/" + screen + "/index.html";
    }

    @Test
    public void opensItsFirstPageFollowsALinkAndGoesBack() throws Exception {
        Activity launcher = Robolectric.setupActivity(Launcher.class);
        // Launching through the launcher gives the activity exactly the intent and title a user's
        // tap would.
        Activity activity = launch(launcher).get();
        assertEquals(title(launcher), activity.getTitle().toString());
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals(first, web.getUrl());
        // The first page is pushed into the shadow's history by hand, so Back from page2 has an
        // entry to return to.
        shadowOf(web).pushEntryToHistory(first);
        String second = first.replace("index.html", "page2.html");
        assertTrue(links("index.html").contains(second));
        follow(web, second);
        assertTrue(links("page2.html").contains(first));
        // The first Back goes back inside the WebView to index.html, and the second, with no
        // history left, finishes the activity.
        back(activity);
        assertEquals(first, web.getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        // A null link followed by about:blank replays nothing and throws nothing.
        assertTrue(client(web).shouldOverrideUrlLoading(web, (String) null));
        assertTrue(client(web).shouldOverrideUrlLoading(web, "about:blank"));
    }

    @Test
    public void specialLinksOpenTheirAppsOrTellThatNoneCan() throws Exception {
        Activity activity = launch(Robolectric.setupActivity(Launcher.class)).get();
        WebView web = activity.findViewById(R.id.webView1);
        Map<String, Object[]> kinds = new HashMap<>();
        // Each scheme maps to the action its intent must carry and to the toast string shown when
        // no activity can take it.
        kinds.put("tel", new Object[] {Intent.ACTION_DIAL, R.string.dialer_not_available});
        kinds.put("sms", new Object[] {Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url});
        kinds.put("smsto", new Object[] {Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url});
        kinds.put("mailto", new Object[] {Intent.ACTION_VIEW, R.string.no_email_clients_configured});
        kinds.put("geo", new Object[] {Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location});
        kinds.put("market", new Object[] {Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link});
        kinds.put("vnd.youtube", new Object[] {Intent.ACTION_VIEW, R.string.no_app_found_to_open_url});
        int opened = 0;
        for (String link : links("index.html")) {
            Uri uri = Uri.parse(link);
            Object[] kind = kinds.get(uri.getScheme());
            if (kind == null) continue;
            // With activity checking off, startActivity records the intent whether or not anything
            // resolves it; with checking on, nothing resolves, so the screen must show its toast
            // instead.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            assertTrue(client(web).shouldOverrideUrlLoading(web, link));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link, kind[0], started.getAction());
            // Only scheme and scheme-specific part are compared, so a fragment on either side is
            // ignored.
            assertEquals(link, uri.getScheme() + ":" + uri.getSchemeSpecificPart(), started.getData().getScheme() + ":" + started.getData().getSchemeSpecificPart());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(client(web).shouldOverrideUrlLoading(web, link));
            assertEquals(link, activity.getString((Integer) kind[1]), ShadowToast.getTextOfLatestToast());
            opened++;
        }
        // The count of special links handled must equal the seven schemes in the map.
        assertEquals(kinds.size(), opened);
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(client(web).shouldOverrideUrlLoading(web, "https://www.example.com/"));
        assertTrue(links("index.html").contains("https://www.example.com/"));
    }

    @Test
    public void downloadGoesToAViewerAndRefreshReloads() throws Exception {
        Activity activity = launch(Robolectric.setupActivity(Launcher.class)).get();
        WebView web = activity.findViewById(R.id.webView1);
        String download = "https://www.example.com/files/brochure.pdf";
        assertTrue(links("index.html").contains(download));
        // The download URL is not intercepted, and the WebView hands it to the download listener
        // called next.
        assertFalse(client(web).shouldOverrideUrlLoading(web, download));
        // With mime type application/pdf, the screen must start ACTION_VIEW with the URL as data
        // and that type.
        shadowOf(web).getDownloadListener().onDownloadStart(download, "", "attachment", "application/pdf", 1000);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(download, viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        // MenuBuilder stands in for the options menu the system would build; refresh must be
        // consumed and reload the WebView exactly once.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void anAppLinkOpensThatPageOfAScreenAndItSurvivesRecreation() throws Exception {
        Activity activity = launch(Robolectric.setupActivity(Launcher.class)).get();
        WebView web = activity.findViewById(R.id.webView1);
        String appLink = null;
        // The last link using the app's own scheme is taken; its host names the target screen, and
        // its path arrives as the NAVIGATION_PAGE extra "/page2.html".
        for (String link : links("index.html")) if (link.startsWith("andromo:")) appLink = link;
        assertTrue(client(web).shouldOverrideUrlLoading(web, appLink));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String target = Uri.parse(appLink).getHost();
        assertEquals("/page2.html", intent.getStringExtra("com.evriren.bestapp.NAVIGATION_PAGE"));
        // A screen the app lacks opens nothing and says so.
        String missing = "andromo://NoSuchScreen/page.html";
        // A host with no matching screen is still consumed, but starts nothing and shows
        // failed_to_open_url formatted with the link.
        assertTrue(client(web).shouldOverrideUrlLoading(web, missing));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, missing), ShadowToast.getTextOfLatestToast());
        // The target screen, built from the intent that was started, opens page2.html of its own
        // asset folder and keeps it after recreate.
        ActivityController<? extends Activity> other = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        String page = "file:///android_asset/" + target + "/page2.html";
        assertEquals(page, ((WebView) other.get().findViewById(R.id.webView1)).getUrl());
        other.recreate();
        assertEquals(page, ((WebView) other.get().findViewById(R.id.webView1)).getUrl());
        // Without the extra, the saved state keeps the page the user went to.
        ActivityController<? extends Activity> controller = launch(Robolectric.setupActivity(Launcher.class));
        web = controller.get().findViewById(R.id.webView1);
        shadowOf(web).pushEntryToHistory(first);
        follow(web, first.replace("index.html", "page2.html"));
        // This screen was started without NAVIGATION_PAGE, so page2 after recreate can only come
        // from saved state.
        controller.recreate();
        assertEquals(first.replace("index.html", "page2.html"), ((WebView) controller.get().findViewById(R.id.webView1)).getUrl());
    }

    /** Taps the screen's entry in the launcher and starts the activity it asks for. */
    private ActivityController<? extends Activity> launch(Activity launcher) throws Exception {
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row position is the screen's index in launcher_classes, so the list must keep that
        // array's order.
        shadowOf(list).performItemClick(position(launcher));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    private int position(Activity launcher) {
        // indexOf gives -1 for a screen that is not listed.
        return Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf("com.evriren.bestapp." + screen);
    }

    private String title(Activity launcher) {
        // launcher_titles runs parallel to launcher_classes, so the same index gives the screen's
        // title.
        return launcher.getResources().getStringArray(R.array.launcher_titles)[position(launcher)];
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** A tap on a link: what the screen lets through, the WebView loads into its history. */
    private static void follow(WebView web, String url) {
        // False means the screen lets the WebView load the URL; the history entry is then pushed
        // by hand, and getUrl must report it.
        assertFalse(client(web).shouldOverrideUrlLoading(web, url));
        shadowOf(web).pushEntryToHistory(url);
        assertEquals(url, web.getUrl());
    }

    private static void back(Activity activity) {
        // Activity acts on Back at key up after a tracked key down, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The links of one of the screen's asset pages, resolved as the WebView resolves them. */
    private List<String> links(String page) throws IOException {
        List<String> links = new ArrayList<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(screen + "/" + page)) {
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (href.find()) links.add(href.group(1).contains(":") ? href.group(1) : "file:///android_asset/" + screen + "/" + href.group(1));
        }
        return links;
    }
}
