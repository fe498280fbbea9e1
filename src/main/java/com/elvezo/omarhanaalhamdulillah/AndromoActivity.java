package com.elvezo.omarhanaalhamdulillah;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the subclass set its content through the
 * setContentView() hook, then installs the layout's toolbar as the action bar when the screen
 * enables it, with an up button when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by subclasses after they have inflated their own items. The flag asks for the items
     * the base class would add; it has none, so the menu is shown as it is.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /**
     * Called when an ad becomes available after the screen was created.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and text colours once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's content view. onCreate calls it before looking up any view.
     */
    protected abstract void setContentView();

    /**
     * Finds whether a screen can navigate up: one of its parent classes must exist in the app.
     */
    static class NavigationHelper {

        public NavigationHelper() {
        }

        /**
         * The style names the navigation style in use; every style reaches a parent the same way.
         */
        boolean isParentReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] parentClassNames = ((AndromoActivity) activity).getParentClassNamesArray();
                if (parentClassNames != null) {
                    for (String className : parentClassNames) {
                        try {
                            Class.forName(className);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // Not part of this app; try the next one.
                        }
                    }
                }
            }
            return false;
        }
    }
}
