package com.evronor.thuglife;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio204990 radio;
	
	TrackInfoErrorRunnable(final Radio204990 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast is shown.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
