package com.obvavik.maherzain;

final class Audio338255Closure17 implements DetailsCallback {

	final Audio338255 owner;
	final AudioItem item;

	@Override
	public final void onDetails(TrackDetails trackdetails) {
		owner.removeDialog(3);
		Audio338255.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (trackdetails != null) {
			owner.trackInfoArtist = trackdetails.artist;
			owner.trackInfoAlbum = trackdetails.album;
			owner.trackInfoYear = trackdetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio338255.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio338255.access$5500(owner);
		owner.showDialog(2);
	}

	Audio338255Closure17(Audio338255 audio338255, AudioItem audioitem) {
		owner = audio338255;
		item = audioitem;
	}
}
