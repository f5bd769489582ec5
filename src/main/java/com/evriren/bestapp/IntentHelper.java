package com.evriren.bestapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Builds and sends the intents that take the user out of the app.
 */
public class IntentHelper {
    /** The store this build is made for: "google", "amazon" or "alternative". */
    private static final String STORE = "google";

    public static boolean isAmazonStore() {
        return STORE.equals("amazon");
    }

    public static boolean isAlternativeStore() {
        return STORE.equals("alternative");
    }

    /** Returns the value of the sublink's id parameter, or "" when it has none. */
    public static String extractAppId(String sublink) {
        String appId = Uri.parse("store:///" + sublink).getQueryParameter("id");
        return appId != null ? appId : "";
    }

    /** Returns the alternative store's page for a sublink; this build names no such store. */
    public static String getAlternativeStoreUrl(Context context, String sublink) {
        return null;
    }

    /** Opens a store link, and the fallback link where no app takes the first one. */
    public static void openMarketUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a link to one of the app's screens, andromo://ScreenClass/page, on that page of the
     * screen; false when the app has no such screen.
     */
    public static boolean openAndromoUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent.putExtra("com.evriren.bestapp.NAVIGATION_PAGE", uri.getPath()));
        return true;
    }

    /** Opens a URL in the browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The intent that opens an sms or smsto link (the scheme) in the messaging app, on a new message. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
