/*
 * Removes dialog 3 from the activity and shows a long toast saying the track information could not
 * be obtained.
 */
package com.obvavik.maherzain;

import android.widget.Toast;

final class Audio338397InfoUnavailable implements Runnable {
    Audio338397InfoUnavailable(Audio338397 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio338397 activity;
}
