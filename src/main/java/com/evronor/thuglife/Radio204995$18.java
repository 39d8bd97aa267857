/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class Radio204995$18 implements Runnable {
	final Radio204995 owner;

	Radio204995$18(Radio204995 radio204995) {
		owner = radio204995;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
