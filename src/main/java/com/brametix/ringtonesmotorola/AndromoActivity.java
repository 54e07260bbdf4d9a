package com.brametix.ringtonesmotorola;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens. The toolbar is the framework action bar. A screen supplies its
 * layout through {@link #setContentView()}, its title through {@link #setToolbarTitle(int)}, and
 * its parent screens through {@link #getParentClassNamesArray()}, which up navigation returns to.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Checks whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * True when the activity's getParentClassNamesArray() names a class, other than the
         * activity's own, that can be loaded. The second argument is not used.
         */
        public boolean isReachable(Activity activity, String material) {
            // The activity must be an AndromoActivity; any other Activity fails this cast.
            return getParentClassName((AndromoActivity) activity) != null;
        }
    }

    /**
     * Returns the first class named by getParentClassNamesArray() that is not the activity's own
     * class and can be loaded, or null when there is none.
     */
    private static String getParentClassName(AndromoActivity activity) {
        // Array order sets priority: the first loadable name wins, and later names are tried only
        // when earlier ones are skipped.
        for (String className : activity.getParentClassNamesArray()) {
            // Skipping the activity's own class keeps up navigation from reopening the same
            // screen.
            if (className.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // Only whether the class loads matters; the Class object is dropped.
                Class.forName(className);
                return className;
            } catch (ClassNotFoundException e) {
                // Not in this build: try the next one.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        // The up arrow shows only when isParentReachable() is true. That is false in this base, so
        // a screen must override it to get up navigation.
        getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());

        // Ads load after onCreate has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by a screen's onCreateOptionsMenu(Menu) once it has filled the menu. The third
     * argument is not used (every screen passes false).
     *
     * @return true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater is not used either; the result is whatever Activity.onCreateOptionsMenu
        // returns.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the parent screen when one is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both checks must hold. Any other item, or an unreachable parent, goes to the framework
        // handler.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // The parent is looked up again on every tap, using the same first-loadable rule.
            intent.setClassName(this, getParentClassName(this));
            // CLEAR_TOP returns to an existing parent in the task and drops the screens above it
            // instead of stacking a new copy. finish() then closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework hook only delegates, so screens override
        // onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The object to keep across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Called on the main thread soon after onCreate has returned, to load the ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the background and text colours of a toolbar colour swatch, -1 for none. This
     * base has no palette and does not call it; the screens apply their colours in onCreate.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The class names of the screens up navigation may return to; none by default.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so getParentClassName returns null.
        return new String[0];
    }

    protected boolean isParentReachable() {
        // Up navigation stays off unless a screen overrides this.
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
