/*
 * Handles the result of a track-details request. It removes dialog 3, copies the title and
 * description from the item and the artist, album and year from the details, then shows dialog 2.
 * When the details are null, those three fields are left empty.
 */
package com.obvavik.maherzain;

final class Audio338397DetailsListener implements DetailsCallback {
	Audio338397DetailsListener(Audio338397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
	}

    @Override
    public final void onDetails(TrackDetails info) {

        activity.removeDialog(3);
		activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so the details for the new track start at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }

    final Audio338397 activity;
    final AudioItem item;
}
