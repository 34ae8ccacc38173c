/*
 * Does the setup every audio screen shares. onCreate has the subclass set its layout, then
 * installs the toolbar and the Up arrow. onPostCreate reports no toolbar colours and schedules
 * onDelayedAdLoad after the current main-thread message. An Up tap goes through
 * ActivityHelper.findParent, which tries each name from getParentClassNamesArray and takes the
 * first that is both a loadable class and a declared activity.
 */
package com.mivorio.dev27966.app215859;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen, installs the layout's toolbar as the action bar
 * and leads Up to the parent activity named by getParentClassNamesArray().
 */
abstract class MivorioActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar is looked up in the layout the subclass
        // sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme provides.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The arrow depends only on isParentReachable; if no parent is found,
        // onOptionsItemSelected just finishes.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is extracted here: -1 means "no colour" for both.
        onToolbarSwatchReady(-1, -1);
        // new Handler() binds to this thread's looper, the main one, so the ad hook runs after
        // creation ends; it is skipped if the screen is already finishing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once from onPostCreate with -1 for both colours; empty by default.
     */
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The default adds nothing and returns true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    protected void setToolbarTitle(int res) {
        // Falls back to the window title when no action bar is installed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res);
        }
        else {
            setTitle(res);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When a parent is found, FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance and
            // removes the screens above it. This screen finishes either way, so Up with no parent
            // acts like Back.
            String parent = isParentReachable() ? ActivityHelper.findParent(this) : null;
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a parent activity of a screen exists in this app. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** The flavor names a navigation style; there is one style only. */
        public boolean isReachable(MivorioActivity activity, String flavor) {
            // Any flavor gives the same answer.
            return findParent(activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            // A null array means no parent; an empty one reaches the same null through the loop.
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    // Both checks must pass: the class must load and the manifest must declare the
                    // activity. Example: for names {A, B} where A is not declared, B is returned
                    // if it is.
                    Class.forName(name);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // not this one
                }
            }
            return null;
        }
    }
}
