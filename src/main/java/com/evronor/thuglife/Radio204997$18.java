/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class Radio204997$18
	implements Runnable
{

	final Radio204997 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Radio204997$18(Radio204997 radio)
	{
		this$0 = radio;
	}
}
