package com.evriren.bestapp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colours the screens tint their controls with from the app's themes.
 */
public class ThemeUtils
{
    /**
     * Returns the resource id a theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attrId)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, false) && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    /**
     * Returns the colour a theme attribute gives, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attrId)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true))
            return value.data;
        return 0;
    }

    /**
     * Returns the theme that a style makes.
     */
    public static Resources.Theme getThemeStyle(Context context, int styleResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * Returns the theme's primary text colour.
     */
    public static int getForegroundColor(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * Returns the theme's secondary text colour, or the primary colour when the theme has none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int primaryColor)
    {
        return getColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Resources.Theme theme, int attrId, int defaultColor)
    {
        TypedArray attributes = theme.obtainStyledAttributes(new int[] {attrId});
        int color = attributes.getColor(0, defaultColor);
        attributes.recycle();
        return color;
    }
}
