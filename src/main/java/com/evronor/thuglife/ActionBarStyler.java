package com.evronor.thuglife;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** The action-bar background of each kind of older screen, by page name ("list" for the track lists). */
final class ActionBarStyler {

	Drawable getBackground(Activity activity, String page) {
		if ("list".equals(page)) {
			return new ColorDrawable(activity.getResources().getColor(R.color.actionbar_list));
		}
		return null;
	}
}
