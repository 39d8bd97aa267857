package com.evronor.thuglife;

/**
 * Resource ids that the app's views read under names of their own.
 */
final class ResourceIds {

	static final class ScrimStyleable {
		/** Index 0 is the scrim drawable (insetForeground). */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
