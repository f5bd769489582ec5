// Stand-in for the ad service: the screens call it where ads would load, and it shows no ad.
package com.evriren.bestapp;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader
{
    /** Loads a content ad into the container; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container)
    {
        loadAd(activity, container, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement)
    {
        if (container != null)
            container.removeAllViews();
    }

    /** Called when a screen restarts; the stand-in has nothing to refresh. */
    public static void resume()
    {
    }
}
