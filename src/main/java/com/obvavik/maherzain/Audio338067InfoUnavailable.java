/*
 * Runs against the owner to remove dialog 3 and show a long toast saying the track info could not
 * be fetched.
 */
package com.obvavik.maherzain;

import android.widget.Toast;

final class Audio338067InfoUnavailable implements Runnable {
	final Audio338067	outer;
	
	Audio338067InfoUnavailable( Audio338067 owner ){
		this.outer = owner;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
