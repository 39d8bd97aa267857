/*
 * Runnable that dismisses dialog 3 on its Radio204996 owner and shows a long toast that track info
 * could not be fetched.
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio204996 owner;
	
	TrackInfoErrorToast(Radio204996 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
