/*
 * Runnable that shows track info for an item using only its title and description, with artist,
 * album, year and shoutcast fields blanked.
 */
package com.evronor.thuglife;

final class Radio204997$17
	implements Runnable
{

	final Radio204997 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Unlike Radio204997$16, access$5400 runs here before the fields are filled rather than
		// after showingTrackInfo is set.
		Radio204997.access$5200(this$0);
		Radio204997.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio204997.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio204997$17(Radio204997 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
}
