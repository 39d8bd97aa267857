package com.evronor.thuglife;

import android.content.DialogInterface;

/** OK on an older screen's track-info dialog: the dialog is no longer shown, so it is not restored after a recreation. */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {

	private final Runnable closed;

	TrackInfoOkListener(Radio75831 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoOkListener(Radio75833 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoOkListener(Radio75834 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoOkListener(Radio75835 a) {
		closed = () -> a.mShowingTrackInfo = false;
	}

	TrackInfoOkListener(Radio75836 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoOkListener(Radio75837 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	TrackInfoOkListener(Radio75838 a) {
		closed = () -> a.showingTrackInfo = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		closed.run();
	}
}
