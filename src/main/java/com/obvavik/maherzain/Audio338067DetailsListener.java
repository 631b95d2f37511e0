/*
 * Receives track details for one audio item and copies them, with the item's title and
 * description, into the owner's track-info fields. It then removes dialog 3 and shows dialog 2. A
 * null result leaves artist, album and year as empty strings.
 */
package com.obvavik.maherzain;

final class Audio338067DetailsListener implements DetailsCallback {
	final Audio338067	outer;
	final AudioItem	item;
	
	Audio338067DetailsListener( Audio338067 owner, AudioItem item ){
		this.outer = owner;
		this.item = item;
	}
	
	@Override
	public final void onDetails( TrackDetails details ){
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.infoTask = null;
		outer.showDialog(2);
	}
}
