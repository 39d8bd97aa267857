/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing the other
 * track fields; updatePlayerUi runs before any field is set.
 */
package com.evronor.thuglife;

final class Radio204995$17 implements Runnable {
	final Radio204995 owner;
	final AudioItem item;

	Radio204995$17(Radio204995 radio204995, AudioItem audioitem) {
		owner = radio204995;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.saveListPosition();
		owner.updatePlayerUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateControlButtons();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
