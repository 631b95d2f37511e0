package com.obvavik.maherzain;

final class Audio338397Closure18 implements Runnable {
	Audio338397Closure18(Audio338397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
	}

    @Override
    public final void run() {

        activity.removeDialog(3);
		Audio338397.access$5300(activity);
        Audio338397.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio338397.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio338397 activity;
    final AudioItem item;
}
