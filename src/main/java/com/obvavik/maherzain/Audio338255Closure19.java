package com.obvavik.maherzain;

import android.widget.Toast;

final class Audio338255Closure19 implements Runnable {
	final Audio338255 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio338255Closure19(Audio338255 audio338255) {
		owner = audio338255;
	}
}
