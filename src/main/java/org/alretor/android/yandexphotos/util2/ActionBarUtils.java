/*
 * Small helpers for the ActionBar: they set the title and the up-navigation state when the
 * activity has an ActionBar. They also report whether the running system is Honeycomb or later,
 * which callers can check before using them.
 */
package org.alretor.android.yandexphotos.util2;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;

public final class ActionBarUtils
{

    /**
     * Sets the ActionBar title and the "home as up" state. Does nothing if the activity has no ActionBar.
     */
    public static void setActionBarTitleAndUp(final Activity activity, final int title,
            final boolean enableHomeButton)
    {
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(enableHomeButton);
        }
    }

    /**
     * Sets the ActionBar title and enables "home as up". Does nothing if the activity has no ActionBar.
     */
    public static void setActionBarTitle(final Activity activity, final String title)
    {
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * True from API level 11, the first level where Activity.getActionBar exists.
     */
    public static boolean isHoneycombOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
