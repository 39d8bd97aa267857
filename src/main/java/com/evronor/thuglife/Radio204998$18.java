/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class Radio204998$18 implements Runnable {
	final Radio204998 outer;
	Radio204998$18(Radio204998 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
