/*
 * Callback that, when track info arrives, closes dialog 3 and fills the Radio204999 track info
 * fields: title and description from the AudioItem, artist, album and year from the TrackInfo, and
 * Shoutcast left blank. It then calls access$5000, sets showingTrackInfo, calls access$5400 and
 * shows dialog 2.
 */
package com.evronor.thuglife;

final class Radio204999$TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio204999 this$0;
	final AudioItem val$item;
	
	Radio204999$TrackInfoLoadCallback(Radio204999 radio204999_this, AudioItem audioitem) {
		this$0 = radio204999_this;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio204999.access$5200(this$0);
		Radio204999 radio204999 = this$0;
		String s1 = val$item.title;
		radio204999.trackInfoTitle = s1;		
		radio204999 = this$0;
		s1 = "";
		String s2 = "";
		String s3 = "";
										
		// A null TrackInfo leaves artist, album and year as empty strings rather than null.
		if (trackinfo != null) {		
			s1 = trackinfo.artist;
			s2 = trackinfo.album;
			s3 = trackinfo.year;		
		}										

		radio204999.trackInfoArtist = s1;										
		radio204999.trackInfoAlbum = s2;										
		radio204999.trackInfoYear = s3;										

		radio204999 = this$0;
		s1 = "";		
		radio204999.trackInfoShoutcast = s1;	

		radio204999 = this$0;
		s1 = val$item.description;
		radio204999.trackInfoDescription = s1;				
		Radio204999.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio204999.access$5400(this$0);
		this$0.showDialog(2);		
	}
}
