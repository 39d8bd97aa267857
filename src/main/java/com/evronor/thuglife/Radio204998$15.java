/*
 * Callback tied to one audio item: stream info is shown through the outer screen, and the HTML
 * from results with status -3 or -1 is kept in lastBadHtml.
 */
package com.evronor.thuglife;

final class Radio204998$15 implements Callbacks.Callback {
	final Radio204998 outer;
	final AudioItem item;
	Radio204998$15(Radio204998 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo i) {
		outer.showTrackInfo(item, i);
	}
	@Override
	public final void onResult(String html, int status) {
		if ((status == -3) || (status == -1)) {
			outer.lastBadHtml = html;
		}
	}
}
