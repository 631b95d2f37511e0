/*
 * Runnable that shows track info from the item's title and description alone, blanking the other
 * info fields and resetting scroll to 0 before replacing dialog 3 with dialog 2.
 */
package com.obvavik.maherzain;

final class Audio338255InfoWithoutDetails implements Runnable {

	final Audio338255 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// All fields are set first, so dialog 2 shows this item's values.
		owner.showDialog(2);
	}

	Audio338255InfoWithoutDetails(Audio338255 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
