/*
 * Handles track info for an audio item: closes dialog 3, fills the track-info fields from the item
 * and the result, using empty strings when the result is null, then shows dialog 2.
 */
package com.evronor.thuglife;

final class Radio204998$16 implements TrackInfoCallback {
	final Radio204998 outer;
	final AudioItem item;
	Radio204998$16(Radio204998 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo i) {
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (i != null) {
			outer.trackInfoArtist = i.artist;
			outer.trackInfoAlbum = i.album;
			outer.trackInfoYear = i.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
