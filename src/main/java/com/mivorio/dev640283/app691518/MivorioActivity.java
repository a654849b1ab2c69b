package com.mivorio.dev640283.app691518;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's content view, gives the action bar its Up
 * button when the screen names a parent, and hands the action bar's colours to the screen.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether a screen's parent can be reached from the screen.
     */
    public static class ThemeHelper {
        /**
         * @param theme the look the screen is drawn in. "material" is the only one, and its action
         *              bar carries the Up button.
         * @return True if the screen has an action bar and names a parent screen.
         */
        public boolean isReachable(Activity activity, String theme) {
            // The parent comes from getParentActivityIntent(), which reads
            // getParentClassNamesArray().
            return activity.getActionBar() != null && activity.getParentActivityIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after this returns.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Up shows only in a screen whose isParentReachable() returns true; the base returns
            // false.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views all exist by now. The action bar is drawn in the theme's primary
        // colour. Its text colour is left to the screen's toolbar theme (-1).
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Sets the screen's layout. Called from onCreate.
     */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * @return The class names of the screen's parents. Up goes to the first one.
     */
    public String[] getParentClassNamesArray() {
        // No parents by default, so getParentActivityIntent() gives null.
        return new String[0];
    }

    /**
     * Up opens the first parent named by getParentClassNamesArray().
     */
    @Override
    public Intent getParentActivityIntent() {
        String[] parents = getParentClassNamesArray();
        // For {"a.B", "a.C"} Up targets a.B. The class is looked up in this app's package.
        return parents.length > 0 ? new Intent().setClassName(this, parents[0]) : null;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * While true, onPostCreate hands the primary colour to onToolbarSwatchReady.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the action bar's colours are known. -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Finishes the options menu the screen has inflated. The base has no items of its own, so
     * addDefaults adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
        // An overload, not an override: the platform calls only onCreateOptionsMenu(Menu). Returns
        // what Activity returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The object to keep across a configuration change, handed back by
     * getLastNonConfigurationInstance().
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform's hook hands over to the custom one; the base keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }
}
