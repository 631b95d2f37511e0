/*
 * Passes online track info for one audio item to the owner's showTrackInfo. On error it stores the
 * failing URL in the owner's lastBadHtml for bad or unparsable pages and ignores other codes.
 */
package com.obvavik.maherzain;

final class Audio338067OnlineInfoListener implements TrackInfoFetcher.TrackCallback {
	final Audio338067	outer;
	final AudioItem	item;
	
	Audio338067OnlineInfoListener( Audio338067 owner, AudioItem item ){
		this.outer = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo info ){
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError( String url, int errorCode ){
		// only these two error codes keep the returned text
		if (errorCode == OnlineInfoTask.BAD_PAGE || errorCode == OnlineInfoTask.UNPARSABLE_PAGE)
			outer.lastBadHtml = url;
	}
}
