package com.obvavik.maherzain;

final class Audio338067Closure18 implements Runnable {
	final Audio338067	outer;
	final AudioItem	item;
	
	Audio338067Closure18( Audio338067 audio338067, AudioItem audioitem ){
		outer = audio338067;
		this.item = audioitem;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		Audio338067.access$5300(outer);
		Audio338067.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio338067.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
