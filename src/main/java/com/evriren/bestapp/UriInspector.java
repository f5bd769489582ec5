package com.evriren.bestapp;

import android.net.Uri;

/**
 * Tells the web screens what kind of link a URI is, and how to name it in a message.
 */
public class UriInspector {
    /** A link to one of the app's own screens: andromo://ScreenClass/page. */
    public static boolean isAndromoUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** The URL a message names for a link. */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** The dialer's URI for a tel link: the number alone. */
    public static Uri getDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** Whether a link stays in the WebView while other links open outside: the app's own pages. */
    public static boolean isInternalUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** A URL made readable for a message, its escapes decoded. */
    public static String formatUrl(String url) {
        return Uri.decode(url);
    }
}
