/*
 * Gives the app's screens a shared lifecycle. onCreate calls the subclass's setContentView() hook,
 * then turns on the action bar's Up arrow when isParentReachable() allows it. It also posts
 * onToolbarSwatchReady(-1, -1) and onDelayedAdLoad() so they run after onCreate has finished. A
 * tap on Up is handled in onOptionsItemSelected, which finds the parent screen by trying each name
 * from getParentClassNamesArray() with Class.forName and restarts that screen with
 * FLAG_ACTIVITY_CLEAR_TOP. The other protected methods are defaults that subclasses override.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * action bar with Up navigation to the parent screen, and hands the deferred ad load and the
 * toolbar colours to the subclass once its onCreate has returned.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen's parent screen, named by getParentClassNamesArray(), exists in the
     * app.
     */
    public static class ReachabilityChecker {
        public ReachabilityChecker() {
        }

        /**
         * Gives false for any activity that is not an AndromoActivity; otherwise gives true
         * exactly when one of its parent class names loads as a class. The flavor string does not
         * affect the answer.
         */
        public boolean isReachable(Activity activity, String flavor) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            return getParentClass((AndromoActivity) activity) != null;
        }
    }

    /**
     * Created with the activity, on the main thread, so posted work runs on that looper after the
     * current message.
     */
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Up stays off when the subclass disables the toolbar or the theme supplies no support
        // action bar.
        if (isToolbarEnabled() && actionBar != null) {
            // The base isParentReachable() returns false, so the arrow only appears in subclasses
            // that override it.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted, so that both run after the subclass's onCreate has inflated its views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
                onDelayedAdLoad();
            }
        });
        // With the defaults, this logs the class's simple name and the title the activity has at
        // this point.
        Log.d("AndromoActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /**
     * Sets both the activity title and the action bar title, so the two agree.
     */
    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called with the toolbar colour and its title colour; -1 means no colour is known.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * An overload, not the framework's onCreateOptionsMenu(Menu); it inflates nothing and returns
     * true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Resolved on every menu selection, not only for Up.
        Class<?> parent = getParentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back an existing parent instance and drops the screens above it,
            // and finish() removes this screen as well.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first name that loads as a class and skips names that fail. An empty array or
     * all failures give null, and Up then falls through to super.
     */
    private static Class<?> getParentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Try the next one.
            }
        }
        return null;
    }
}
