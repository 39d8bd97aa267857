/*
 * Listener that passes a resolved tag, together with its item, to radio.showTrackInfo; for a
 * response with result code -3 or -1 it stores the HTML in radio.lastBadHtml, and it ignores other
 * codes.
 */
package com.evronor.thuglife;

final class TrackResolveListener implements LoadCallbacks.ResolveListener
{
	final Radio204990 radio;
	final AudioItem item;
	
	TrackResolveListener(final Radio204990 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(TrackMetadata tag)
	{
		radio.showTrackInfo(item, tag);
	}

	@Override
	public final void onResponse(String html, int resultCode)
	{
		if (resultCode == -3 || resultCode == -1)
		{
			// keep the returned HTML of a failed lookup
			radio.lastBadHtml = html;
		}
	}
}
