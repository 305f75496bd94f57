/*
 * Common base for the app's screens. onCreate lays out the screen through the subclass's
 * setContentView(). When the subclass enables it, onCreate also makes R.id.toolbar the support
 * action bar, with an Up arrow for detail or parent-reachable screens. onPostCreate then resolves
 * the toolbar theme's colours, may tint the status bar, and hands the colours to
 * onToolbarSwatchReady. Up presses go through onOptionsItemSelected, which takes the first entry
 * of getParentClassNamesArray as the parent. Subclasses steer all of this by overriding the
 * boolean and array hooks, which default to no toolbar, no parent and no window colour.
 */
package net.VeldaRix.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and its
 * toolbar, so that a screen's findViewById after super.onCreate finds its views. Once the screen's
 * own onCreate has run, onToolbarSwatchReady gets the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Sets the screen's layout, which holds the R.id.toolbar view when isToolbarEnabled().
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the toolbar lookup below, because findViewById cannot find
        // R.id.toolbar until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar may return null, so the Up arrow is shown only when there is a
            // bar and the screen has somewhere to go up to.
            if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Analytics hooks: no analytics is sent, so their results are unused.
        getActivityTypeForAnalytics();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both values stay -1 unless the theme names a toolbar theme. Running in onPostCreate
        // means the subclass's onCreate has finished before onToolbarSwatchReady sees them.
        int primary = -1;
        int secondary = -1;
        // A result of 0 means the current theme has no toolbar_theme attribute. Otherwise the
        // accent is resolved from that theme, with the primary colour passed in.
        int attr = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Resources.Theme theme = ThemeUtils.resolveTheme(this, attr);
            primary = ThemeUtils.getColorFromTheme(theme);
            secondary = ThemeUtils.getAccentColor(theme, primary);
        }
        // Window.setStatusBarColor exists from API 21 only, hence the version check. Screens opt
        // in through getHandleCustomWindowColor.
        if (getHandleCustomWindowColor() && primary != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(primary);
        }
        onToolbarSwatchReady(primary, secondary);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called with the toolbar theme's primary and accent colours, or -1 for each when the theme
     * sets no toolbar_theme.
     */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    /**
     * Finishes the menu of a screen that has inflated its own items. Without showPreferences the
     * preferences item is removed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // The inflater argument is not used here; the caller must already have put the items into
        // menu.
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        // The inherited onCreateOptionsMenu returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up finishes a detail screen and goes back to the parent screen of a list screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow that onCreate enables.
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClassName();
            // A detail screen only finishes and returns to whatever opened it. A list screen with
            // a parent starts that parent by class name with FLAG_ACTIVITY_CLEAR_TOP, so an
            // instance already in the task is brought forward and the screens above it are closed.
            // It then finishes too.
            if (parent != null && !isDetailActivity()) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an ad that was held back may load. The stand-in AdHelper holds none back.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The class names of the screens this one can go up to, first one used.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so a screen without an override has no parent and ParentChecker
        // reports it unreachable.
        return new String[0];
    }

    private String getParentClassName() {
        String[] names = getParentClassNamesArray();
        // Only the first name is used. An empty array gives null, which turns the parent jump in
        // onOptionsItemSelected into a plain finish.
        return names.length > 0 ? names[0] : null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /**
     * When true, the status bar takes the toolbar's primary colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * A detail screen is opened from a list, and Up goes back to it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Tells whether a screen can navigate up to a parent screen.
     */
    public static class ParentChecker {
        /**
         * The app has one navigation style, so navigationStyle only names it. A screen is
         * reachable from its parent when its parent list names one.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // An activity outside this hierarchy is never reachable. The navigationStyle argument
            // does not affect the result.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassName() != null;
        }
    }
}
