/*
 * Resolve listener bound to one owner and one AudioItem: it shows the resolved metadata for that
 * item, and on error codes -3 or -1 keeps the error string in owner.lastBadHtml.
 */
package com.evronor.thuglife;

final class Radio204995$15 implements LoadCallbacks.ResolveListener {
	final Radio204995 owner;
	final AudioItem item;

	Radio204995$15(Radio204995 radio204995, AudioItem audioitem) {
		owner = radio204995;
		item = audioitem;
	}

	@Override
	public final void onResolved(TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onResolveError(String s, int i) {
		// Any other error code is ignored.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
