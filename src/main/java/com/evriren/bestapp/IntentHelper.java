package com.evriren.bestapp;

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
}
