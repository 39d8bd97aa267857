/*
 * Shows track-info dialog 2 for an item with only its title and description filled in and artist,
 * album, year and shoutcast blank, after closing dialog 3.
 */
package com.evronor.thuglife;

final class Radio204998$17 implements Runnable {
	final Radio204998 outer;
	final AudioItem item;
	Radio204998$17(Radio204998 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
