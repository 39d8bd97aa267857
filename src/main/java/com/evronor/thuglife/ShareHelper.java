package com.evronor.thuglife;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The older screens' action bar: its look, its title (the app's name, whose resource id the
 * screens keep from ThemeColors.getAccentColor) and the items of default_options_menu.
 */
final class ShareHelper {

	private ShareHelper() {
	}

	/** Shows or hides the "up" arrow and lays the given background (none keeps the theme's) behind the bar. */
	static void setupActionBar(ActionBar actionBar, boolean showHomeAsUp, Drawable background) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		if (background != null) {
			actionBar.setBackgroundDrawable(background);
		}
	}

	/** Titles the bar with the app's name. */
	static void applyTheme(Activity activity, ActionBar actionBar, int labelResId) {
		actionBar.setTitle(ThemeColors.getLabel(activity, labelResId));
	}

	/** Titles the bar again when the screen comes back to the front. */
	static void updateActionBar(ActionBar actionBar, int labelResId) {
		if (labelResId > 0) {
			actionBar.setTitle(labelResId);
		}
	}

	/** The items of default_options_menu: "about" opens dialog 0. Any other item is not handled here. */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
