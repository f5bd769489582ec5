package com.evriren.bestapp;

import android.content.Context;

/**
 * What the screens read about the app itself.
 */
public class AppInfo
{
    /**
     * Returns the id of the app's name.
     */
    public static int getAppNameId(Context context)
    {
        return R.string.app_name;
    }
}
