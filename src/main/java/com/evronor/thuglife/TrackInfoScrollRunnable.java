/*
 * Each screen-specific constructor hands the private one a supplier over that screen's saved
 * scroll offset; run reads the supplier and scrolls there.
 */
package com.evronor.thuglife;

import android.widget.ScrollView;

import java.util.function.IntSupplier;

/** Scrolls an older screen's track-info dialog back to where it was before a recreation, once the dialog is laid out. */
final class TrackInfoScrollRunnable implements Runnable {

	private final ScrollView scrollView;
	/**
	 * Read when run, not when built, so the offset the screen holds at that moment is the one
	 * used.
	 */
	private final IntSupplier scrollY;

	TrackInfoScrollRunnable(Radio75831 a, ScrollView scrollView) {
		this(scrollView, () -> a.trackInfoScrollY);
	}

	TrackInfoScrollRunnable(Radio75833 a, ScrollView scrollView) {
		this(scrollView, () -> a.trackInfoScrollY);
	}

	TrackInfoScrollRunnable(Radio75834 a, ScrollView scrollView) {
		this(scrollView, () -> a.trackInfoScrollY);
	}

	TrackInfoScrollRunnable(Radio75835 a, ScrollView scrollView) {
		this(scrollView, () -> a.mTrackInfoScrollY);
	}

	TrackInfoScrollRunnable(Radio75836 a, ScrollView scrollView) {
		this(scrollView, () -> a.trackInfoScrollY);
	}

	TrackInfoScrollRunnable(Radio75837 a, ScrollView scrollView) {
		this(scrollView, () -> a.trackInfoScrollY);
	}

	TrackInfoScrollRunnable(Radio75838 a, ScrollView scrollView) {
		this(scrollView, () -> a.trackInfoScrollY);
	}

	private TrackInfoScrollRunnable(ScrollView scrollView, IntSupplier scrollY) {
		this.scrollView = scrollView;
		this.scrollY = scrollY;
	}

	@Override
	public void run() {
		// Only the vertical offset is restored; the horizontal one is always set to 0.
		scrollView.scrollTo(0, scrollY.getAsInt());
	}
}
