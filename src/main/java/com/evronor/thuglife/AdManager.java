package com.evronor.thuglife;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the screens call it where a banner would load into their
 * contentAdLayout and where it would be reset; it loads, shows and sends nothing.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load a banner into the container; the container stays empty. */
	public static void loadBanner(Context context, LinearLayout container) {
	}

	/** Would reset the loaded ads when a screen comes back (onRestart); there are none. */
	public static void reset() {
	}
}
