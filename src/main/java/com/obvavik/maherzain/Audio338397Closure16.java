package com.obvavik.maherzain;

final class Audio338397Closure16 implements TrackInfoFetcher.TrackCallback {

    Audio338397Closure16(Audio338397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audio338397.access$3300(activity, item, info);
    }

    @Override
    public final void onError(String badInput, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = badInput;
        }
    }

    final Audio338397 activity;
    final AudioItem item;
}
