/*
 * Runnable that dismisses dialog 3, fills the owner's track info from the item alone, with title
 * and description kept and artist, album, year and shoutcast blanked, then shows dialog 2.
 */
package com.evronor.thuglife;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Radio204996 owner;
	
	TrackInfoFallback(Radio204996 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
