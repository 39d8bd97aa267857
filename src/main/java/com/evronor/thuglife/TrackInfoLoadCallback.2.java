/*
 * Callback that, once track info arrives, dismisses dialog 3, fills the owner's track fields from
 * the item and the result, and shows dialog 2.
 */
package com.evronor.thuglife;

final class Radio204996$TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio204996 owner;
	
	Radio204996$TrackInfoLoadCallback(Radio204996 owner, 
								AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank; title and
		// description always come from the item.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
