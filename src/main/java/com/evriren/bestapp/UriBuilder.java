package com.evriren.bestapp;

import android.net.Uri;

/**
 * Prepares the URIs that the web screens hand to other apps.
 */
public class UriBuilder {
    /**
     * Returns the URI an intent takes for a link. The callers pass an opaque code with each link;
     * it is not read here, and the link goes on as it is.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /** The link an outside app opens: its scheme in lower case, as intent filters match it. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
