package com.obvavik.maherzain;

import android.widget.Toast;

final class Audio338067Closure19 implements Runnable {
	final Audio338067	outer;
	
	Audio338067Closure19( Audio338067 audio338067 ){
		outer = audio338067;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
