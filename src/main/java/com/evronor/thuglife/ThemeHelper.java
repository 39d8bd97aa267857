package com.evronor.thuglife;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

/** Lays the older screens' background (a plain colour behind their frosted list) into the window. */
final class ThemeHelper {

	private ThemeHelper() {
	}

	static void apply(Activity activity) {
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.list_background)));
	}
}
