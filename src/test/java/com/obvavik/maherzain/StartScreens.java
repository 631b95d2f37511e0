/*
 * Finds the app's launcher activities, opens each through Device and prints its action-bar title,
 * list rows, and track title with times. Nothing is asserted; the test fails only if a step
 * throws.
 */
package com.obvavik.maherzain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric (see README): opens each launcher activity named in the
// manifest and prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        // setPackage keeps other installed apps' launchers out of the query.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(device.app.getPackageName());
        for (ResolveInfo entry : device.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The manifest gives a class name only; asSubclass throws if it isn't an Activity.
            Activity screen = device.open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            // Assumes each launcher screen is an AppCompatActivity with a support action bar.
            StringBuilder shown = new StringBuilder("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + "\n");
            AudioListAdapter adapter = (AudioListAdapter) ((android.support.v7.widget.RecyclerView)
                    screen.findViewById(R.id.recycler)).getAdapter();
            // A recycler without an adapter prints no rows; rows are numbered from 1.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                shown.append("  ").append(i + 1).append(". ").append(adapter.getItem(i).title).append('\n');
            }
            shown.append("  [").append(text(screen, R.id.track_title)).append("  ")
                    .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total))
                    .append("]\n");
            System.out.print(shown);
        }
    }

    /**
     * Throws if the id finds no view or a view that isn't a TextView.
     */
    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
