/*
 * Runnable, holding a Radio204999 and an AudioItem, that closes dialog 3, calls access$5200 and
 * access$5400, sets the track info title and description from the item with the other fields
 * blank, calls access$5000, sets showingTrackInfo and shows dialog 2.
 */
package com.evronor.thuglife;

final class FallbackTrackInfoTask implements Runnable {
	final Radio204999 this$0;
	final AudioItem val$item;
	
	FallbackTrackInfoTask(Radio204999 radio204999_this, AudioItem audioitem) {
		this$0 = radio204999_this;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio204999.access$5200(this$0);
		Radio204999.access$5400(this$0);
		Radio204999 radio204999 = this$0;
		String s = val$item.title;
		radio204999.trackInfoTitle = s;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";

		radio204999 = this$0;
		s = val$item.description;
		radio204999.trackInfoDescription = s;
		Radio204999.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
