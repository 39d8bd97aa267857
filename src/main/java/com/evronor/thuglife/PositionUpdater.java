/*
 * One Runnable serves seven radio screens. Each constructor captures a supplier that reads that
 * screen's own service field, so the current service is read on every run rather than fixed at
 * construction. run shows the position, and while playing it reposts itself on the time view every
 * 1000 ms. Once playback stops, the service is null or there is no time view, the chain ends and
 * the updater must be posted again to resume.
 */
package com.evronor.thuglife;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Supplier;

/**
 * Shows the playback position on an older screen's seek bar and time text ("0:00" when none) and
 * runs again a second later while the service is playing.
 */
final class PositionUpdater implements Runnable {

	private final Activity activity;
	private final Supplier<AudioService> service;

	PositionUpdater(Radio75831 a) {
		this(a, () -> a.audioService);
	}

	PositionUpdater(Radio75833 a) {
		this(a, () -> a.audioService);
	}

	PositionUpdater(Radio75834 a) {
		this(a, () -> a.audioService);
	}

	PositionUpdater(Radio75835 a) {
		this(a, () -> a.mAudioService);
	}

	PositionUpdater(Radio75836 a) {
		this(a, () -> a.audioService);
	}

	PositionUpdater(Radio75837 a) {
		this(a, () -> a.audioService);
	}

	PositionUpdater(Radio75838 a) {
		this(a, () -> a.audioService);
	}

	private PositionUpdater(Activity activity, Supplier<AudioService> service) {
		this.activity = activity;
		this.service = service;
	}

	@Override
	public void run() {
		AudioService audioService = service.get();
		if (audioService == null) {
			return;
		}
		int position = audioService.getPosition();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Negative positions, such as -1 for no position, are shown as 0 on the bar.
			seekBar.setProgress(Math.max(position, 0));
		}
		TextView time = (TextView) activity.findViewById(R.id.time_current);
		if (time != null) {
			// For example, -1 shows "0:00"; any other value goes through TimeFormat.format.
			time.setText(position != -1 ? TimeFormat.format(position) : "0:00");
			if (audioService.isPlaying()) {
				// The repost sits inside the time-view check, so a screen without
				// R.id.time_current gets one update only.
				time.postDelayed(this, 1000);
			}
		}
	}
}
