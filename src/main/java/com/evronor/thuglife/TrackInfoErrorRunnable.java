/*
 * Runnable that removes dialog 3 on the given activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.evronor.thuglife;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Activity radio;
	
	TrackInfoErrorRunnable(final Activity radio, final AudioItem item)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
