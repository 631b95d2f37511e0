package com.obvavik.maherzain;

final class Audio338255Closure16 implements TrackInfoFetcher.TrackCallback {

	final Audio338255 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		Audio338255.access$3300(owner, item, info);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			owner.lastBadHtml = s;
		}
	}

	Audio338255Closure16(Audio338255 audio338255, AudioItem audioitem) {
		owner = audio338255;
		item = audioitem;
	}
}
