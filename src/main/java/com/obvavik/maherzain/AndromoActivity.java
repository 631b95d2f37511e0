package com.obvavik.maherzain;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// Base of every screen: lays out the content, sets up the toolbar and hands the screen its colours.
public abstract class AndromoActivity extends AppCompatActivity {

    // Tells whether a screen's parent screen can be reached by up-navigation.
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    // The toolbar colour (-1 when there is no toolbar) and a custom indicator colour (-1 for none).
    protected abstract void onToolbarSwatchReady(int toolbarColor, int indicatorColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    // Sets the screen's layout.
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    // After the screen's onCreate, once its views exist.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // The base screen adds no items of its own.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    // Hook for loading ads late; the base screen has no ads of its own.
    public void onDelayedAdLoad() {
    }
}
