/*
 * Passes online track info for one audio item to the owner's showTrackInfo. On error it stores the
 * failing URL in lastBadHtml for bad or unparsable pages and ignores other codes.
 */
package com.obvavik.maherzain;

final class Audio338255OnlineInfoListener implements TrackInfoFetcher.TrackCallback {

	final Audio338255 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == OnlineInfoTask.BAD_PAGE || errorCode == OnlineInfoTask.UNPARSABLE_PAGE) {
			owner.lastBadHtml = url;
		}
	}

	Audio338255OnlineInfoListener(Audio338255 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
