/*
 * Callback that fills Radio204990's track info fields from the item and the loaded TrackInfo,
 * refreshes the view, and swaps dialog 3 for dialog 2.
 */
package com.evronor.thuglife;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Radio204990 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Radio204990 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null, so
		// refreshTrackInfo always receives strings.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
