package com.evriren.bestapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: installs the screen's layout, sets up the action bar and leads Up to
 * the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity's parent can be opened.
     */
    public static class ParentChecker
    {
        /**
         * Returns whether the first parent class of the activity is an activity of this app.
         */
        public boolean isReachable(Activity activity, String theme)
        {
            return parentComponent(activity) != null;
        }
    }

    private static ComponentName parentComponent(Activity activity)
    {
        String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
        if (parents == null || parents.length == 0)
            return null;
        ComponentName parent = new ComponentName(activity, parents[0]);
        try
        {
            activity.getPackageManager().getActivityInfo(parent, 0);
            return parent;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /** Supplies the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Finishes the menu that a screen has inflated.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = new Intent().setComponent(parentComponent(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the screen is up, to load its ads.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called once a swatch colour is known; -1 stands for none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
    }
}
