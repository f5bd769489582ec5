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

    /**
     * Returns the app's display name for the id that getAppNameId gave.
     */
    public static String getAppName(Context context, int id)
    {
        return context.getString(id);
    }
}
