/*
 * Each constructor builds a lambda over one screen's task field and pending-item field, and
 * onCancel simply runs it. The lambda checks the task first: with no task running, cancelling
 * changes nothing. Otherwise it cancels the task with interruption, clears the task and the
 * pending item, and removes dialog 3. The steps match across all seven screens; only the field
 * names differ.
 */
package com.evronor.thuglife;

import android.content.DialogInterface;

/**
 * Cancelling an older screen's "getting track info" dialog (3) stops the lookup and forgets its
 * track, so nothing is looked up again after a recreation.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {

	/**
	 * Holds the whole cancel action, chosen once in the constructor, so onCancel is the same for
	 * every screen.
	 */
	private final Runnable cancelled;

	ProgressCancelListener(Radio75831 a) {
		cancelled = () -> {
			if (a.infoTask != null) {
				a.infoTask.cancel(true);
				a.infoTask = null;
				a.pendingInfoItem = null;
				// removeDialog drops the managed dialog, so the activity does not show it again
				// when it is recreated.
				a.removeDialog(3);
			}
		};
	}

	ProgressCancelListener(Radio75833 a) {
		cancelled = () -> {
			if (a.infoLoadTask != null) {
				a.infoLoadTask.cancel(true);
				a.infoLoadTask = null;
				a.pendingInfoItem = null;
				a.removeDialog(3);
			}
		};
	}

	ProgressCancelListener(Radio75834 a) {
		cancelled = () -> {
			if (a.trackInfoLoader != null) {
				a.trackInfoLoader.cancel(true);
				a.trackInfoLoader = null;
				a.pendingTrackItem = null;
				a.removeDialog(3);
			}
		};
	}

	ProgressCancelListener(Radio75835 a) {
		cancelled = () -> {
			if (a.mLoaderTask != null) {
				a.mLoaderTask.cancel(true);
				// Radio75835 clears its fields through its static helpers, in the same order the
				// other screens use.
				Radio75835.clearLoaderTask(a);
				Radio75835.clearTrackInfoItem(a);
				a.removeDialog(3);
			}
		};
	}

	ProgressCancelListener(Radio75836 a) {
		cancelled = () -> {
			if (a.trackInfoTask != null) {
				a.trackInfoTask.cancel(true);
				a.trackInfoTask = null;
				a.pendingTrackInfoItem = null;
				a.removeDialog(3);
			}
		};
	}

	ProgressCancelListener(Radio75837 a) {
		cancelled = () -> {
			if (a.trackInfoTask != null) {
				a.trackInfoTask.cancel(true);
				a.trackInfoTask = null;
				a.pendingTrackInfoItem = null;
				a.removeDialog(3);
			}
		};
	}

	ProgressCancelListener(Radio75838 a) {
		cancelled = () -> {
			if (a.currentTrackTask != null) {
				a.currentTrackTask.cancel(true);
				a.currentTrackTask = null;
				a.pendingTrackItem = null;
				a.removeDialog(3);
			}
		};
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelled.run();
	}
}
