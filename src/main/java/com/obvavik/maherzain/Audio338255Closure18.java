package com.obvavik.maherzain;

final class Audio338255Closure18 implements Runnable {

	final Audio338255 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio338255.access$5300(owner);
		Audio338255.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio338255.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio338255Closure18(Audio338255 audio338255, AudioItem audioitem) {
		owner = audio338255;
		item = audioitem;
	}
}
