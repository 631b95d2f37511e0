/*
 * Receives track details for one audio item and copies them, with the item's title and
 * description, into the owner's track-info fields. It then removes dialog 3 and shows dialog 2. A
 * null result leaves artist, album and year as empty strings.
 */
package com.obvavik.maherzain;

final class Audio338255DetailsListener implements DetailsCallback {

	final Audio338255 owner;
	final AudioItem item;

	@Override
	public final void onDetails(TrackDetails details) {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
	}

	Audio338255DetailsListener(Audio338255 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
