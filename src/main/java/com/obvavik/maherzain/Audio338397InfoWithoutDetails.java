/*
 * Shows track info from the item alone. It removes dialog 3 and clears the pending item and task,
 * then fills the title and description from the item, blanks the artist, album, year and shoutcast
 * fields, and shows dialog 2.
 */
package com.obvavik.maherzain;

final class Audio338397InfoWithoutDetails implements Runnable {
	Audio338397InfoWithoutDetails(Audio338397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
	}

    @Override
    public final void run() {

        activity.removeDialog(3);
		activity.pendingTrackItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio338397 activity;
    final AudioItem item;
}
