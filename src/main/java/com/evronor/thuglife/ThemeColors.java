package com.evronor.thuglife;

import android.content.Context;

/**
 * What the share text "Listening to …" (R.string.listening_to) names when no track is playing:
 * the app. The screens keep the value getAccentColor gives in a field (-1 until it is read) and
 * hand it only to getLabel; it is the resource id of the app's name (Radio204999 calls it so).
 */
public final class ThemeColors {

	private ThemeColors() {
	}

	/** The resource id of the app's name, as the manifest gives it (0 when the label is no resource). */
	public static int getAccentColor(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of that resource; the app's label where the id names none. */
	public static String getLabel(Context context, int labelResId) {
		if (labelResId != 0 && labelResId != -1) {
			return context.getString(labelResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
