package com.obvavik.maherzain;

final class Audio338397Closure17 implements DetailsCallback {
	Audio338397Closure17(Audio338397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
	}

    @Override
    public final void onDetails(TrackDetails info) {

        activity.removeDialog(3);
		Audio338397.access$5300(activity);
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
        Audio338397.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio338397.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio338397 activity;
    final AudioItem item;
}
