/*
 * Runnable that closes dialog 3 on its Audio338067 owner, clears its pending item and info task,
 * fills the track-info fields from the item's title and description alone, and shows dialog 2.
 */
package com.obvavik.maherzain;

final class Audio338067InfoWithoutDetails implements Runnable {
	final Audio338067	outer;
	final AudioItem	item;
	
	Audio338067InfoWithoutDetails( Audio338067 owner, AudioItem item ){
		this.outer = owner;
		this.item = item;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// Blanked so details left from an earlier track do not show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
