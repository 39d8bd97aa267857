/*
 * Forwards a resolved StreamInfo, together with its AudioItem, to Radio204999.access$3100; on
 * error it may keep the returned HTML in lastHtml.
 */
package com.evronor.thuglife;

final class TrackMetadataCallback implements StreamInfoResolver.Callback {
	final Radio204999 this$0;
	final AudioItem val$item;
	
	TrackMetadataCallback(Radio204999 radio204999_this, AudioItem audioitem) {
		this$0 = radio204999_this;
		val$item = audioitem;
	}

	@Override
	public final void onResolved(StreamInfo streaminfo) {
		Radio204999.access$3100(this$0, val$item, streaminfo);
	}

	@Override
	public final void onError(String html, int errCode) {
		// Only codes -3 and -1 store the HTML; any other code leaves lastHtml unchanged.
		switch (errCode) {
		case -3: 
		case -1:
			this$0.lastHtml = html;
			break;
		default:
			break;
		}
	}
}
