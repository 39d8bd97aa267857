package com.evronor.thuglife;

import android.content.DialogInterface;

/** Cancelling an older screen's track-info dialog: the dialog is no longer shown, so it is not restored after a recreation. */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	private final Runnable closed;

	TrackInfoCancelListener(Radio75831 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoCancelListener(Radio75833 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoCancelListener(Radio75834 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoCancelListener(Radio75835 a) {
		closed = () -> a.mShowingTrackInfo = false;
	}

	TrackInfoCancelListener(Radio75836 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoCancelListener(Radio75837 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoCancelListener(Radio75838 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		closed.run();
	}
}
