package com.evronor.thuglife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Dialog 0 of the older screens: about the app, opened from default_options_menu. */
final class DialogFactory {

	private DialogFactory() {
	}

	static Dialog create(Activity activity) {
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			// Our own package is always installed.
		}
		return new AlertDialog.Builder(activity)
				.setTitle(ThemeColors.getLabel(activity, 0))
				.setMessage(activity.getString(R.string.about_message, version))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
