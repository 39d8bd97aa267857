/*
 * Listener for one item's metadata lookup: a resolved result goes to the owner's showTrackInfo
 * together with that item, while errors are handled below.
 */
package com.evronor.thuglife;

final class Radio204996$TrackResolveListener implements TrackMetadataFetcher.ResolveListener {
	final AudioItem item;
	final Radio204996 owner;
	
	Radio204996$TrackResolveListener(Radio204996 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata song) {
		owner.showTrackInfo(item, song);
	}

	@Override
	public final void onError(String url, int error) {
		// remember the URL that could not be resolved
		if (error == -3
				|| error == -1) {
			// Only error codes -3 and -1 store the URL in lastBadUrl; any other code is ignored.
			owner.lastBadUrl = url;
		}
	}

}
