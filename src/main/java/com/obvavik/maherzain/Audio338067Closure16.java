package com.obvavik.maherzain;

final class Audio338067Closure16 implements TrackInfoFetcher.TrackCallback {
	final Audio338067	outer;
	final AudioItem	item;
	
	Audio338067Closure16( Audio338067 audio338067, AudioItem audioitem ){
		outer = audio338067;
		this.item = audioitem;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackinfo ){
		Audio338067.access$3300(outer, item, trackinfo);
	}
	
	@Override
	public final void onError( String s, int i ){
		// only these two error codes keep the returned text
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
