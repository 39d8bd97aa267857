/*
 * Fills the owner's track-info fields from a lookup result and the item, marks track info as
 * showing, then opens dialog 2 after removing dialog 3.
 */
package com.evronor.thuglife;

final class Radio204997$16 implements TrackInfoCallback
{

	final Radio204997 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Radio204997.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year, so values from an earlier item do not
		// remain in the dialog.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio204997.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio204997.access$5400(this$0);
		this$0.showDialog(2);
	}

	Radio204997$16(Radio204997 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
}
