/*
 * Track-info callback that fills the owner's trackInfo fields for the captured item, then removes
 * dialog 3 and opens dialog 2.
 */
package com.evronor.thuglife;

final class Radio204995$16 implements TrackInfoCallback {
	final Radio204995 owner;
	final AudioItem item;

	Radio204995$16(Radio204995 radio204995, AudioItem audioitem) {
		owner = radio204995;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.saveListPosition();
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty; the title and description still
		// come from the item.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateControlButtons();
		// showingTrackInfo is already true by the time updatePlayerUi runs.
		owner.showingTrackInfo = true;
		owner.updatePlayerUi();
		owner.showDialog(2);
	}
}
