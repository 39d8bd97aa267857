package com.evronor.thuglife;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar's colours for the music controls: the style a theme attribute names
 * (R.attr.toolbar_theme), a context themed with it, and that theme's primary and secondary
 * text colours.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that the theme attribute names in the context's theme, or 0 when it names none. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the style laid over its theme. */
	public static Context resolveStyle(Context context, int styleResId) {
		return new ContextThemeWrapper(context, styleResId);
	}

	/** The theme's primary text colour (black where the theme sets none). */
	public static int getPrimaryColor(Context themedContext) {
		return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's secondary text colour, or the given colour where the theme sets none. */
	public static int getSecondaryColor(Context themedContext, int defaultColor) {
		return getColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Context themedContext, int attr, int defaultColor) {
		TypedArray values = themedContext.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, defaultColor);
		} finally {
			values.recycle();
		}
	}
}
