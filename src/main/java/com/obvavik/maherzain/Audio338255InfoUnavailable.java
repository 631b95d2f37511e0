/*
 * Runs against the owner to remove dialog 3 and show a long toast saying the track info could not
 * be fetched.
 */
package com.obvavik.maherzain;

import android.widget.Toast;

final class Audio338255InfoUnavailable implements Runnable {
	final Audio338255 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio338255InfoUnavailable(Audio338255 owner) {
		this.owner = owner;
	}
}
