package com.evronor.thuglife;

import android.app.Activity;
import android.widget.Toast;

/**
 * Posted when an older screen opens its "getting track info" dialog (3) with no track to look
 * up, as after a recreation that restored none: the dialog is closed and a toast says so.
 */
final class PostNullRunnable implements Runnable {

	private final Activity activity;

	PostNullRunnable(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
