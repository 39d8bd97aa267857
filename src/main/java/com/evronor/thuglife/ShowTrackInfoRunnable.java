/*
 * Runnable that opens the track info dialog with only the item's title and description, clearing
 * artist, album, year and Shoutcast; it removes dialog 3 first and then shows dialog 2.
 */
package com.evronor.thuglife;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio204990 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio204990 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
