/*
 * Runnable that closes dialog 3 on this$0 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio204999 this$0;
	
	TrackInfoErrorTask(Radio204999 radio204999_this) {
		this$0 = radio204999_this;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
