/*
 * Passes fetch results on to the activity's showTrackInfo together with the item. On error it only
 * keeps the bad input, and only for BAD_PAGE or UNPARSABLE_PAGE; other error codes are ignored.
 */
package com.obvavik.maherzain;

final class Audio338397OnlineInfoListener implements TrackInfoFetcher.TrackCallback {

    Audio338397OnlineInfoListener(Audio338397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String badInput, int errorCode) {
        if (errorCode == OnlineInfoTask.BAD_PAGE || errorCode == OnlineInfoTask.UNPARSABLE_PAGE) {
            activity.lastBadHtml = badInput;
        }
    }

    final Audio338397 activity;
    final AudioItem item;
}
