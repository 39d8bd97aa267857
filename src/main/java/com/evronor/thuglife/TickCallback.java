package com.evronor.thuglife;

import android.app.Activity;
import android.view.View;

/** An older screen's blink: each tick of its BlinkTimer hides or shows the time text in turn, hiding it first. */
final class TickCallback implements Runnable {

	private final Activity activity;
	private boolean visible;

	TickCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		View time = activity.findViewById(R.id.time_current);
		if (time != null) {
			time.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			visible = !visible;
		}
	}
}
