package com.obvavik.maherzain;

final class Audio338067Closure17 implements DetailsCallback {
	final Audio338067	outer;
	final AudioItem	item;
	
	Audio338067Closure17( Audio338067 audio338067, AudioItem audioitem ){
		outer = audio338067;
		this.item = audioitem;
	}
	
	@Override
	public final void onDetails( TrackDetails trackdetails ){
		outer.removeDialog(3);
		Audio338067.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackdetails != null) {
			outer.trackInfoArtist = trackdetails.artist;
			outer.trackInfoAlbum = trackdetails.album;
			outer.trackInfoYear = trackdetails.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio338067.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio338067.access$5500(outer);
		outer.showDialog(2);
	}
}
