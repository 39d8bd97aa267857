/*
 * Turns AudioService broadcasts into UI updates on the owning Radio75835, and acts only while the
 * activity's playlist matches the one the service holds. STATE_CHANGED sets the play/pause
 * buttons, the progress timer and the seek bar, then redraws the list. POSITION_CHANGED moves the
 * seek bar and the time text. NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. The activity
 * registers it through LocalBroadcastManager in onStart and removes it in onStop, so it only runs
 * while the activity is started.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives playback broadcasts from the AudioService and updates the
 * activity while its playlist is the active one.
 */
public class Radio75835$AudioServiceReceiver extends BroadcastReceiver {
	final Radio75835 activity;

	public Radio75835$AudioServiceReceiver(Radio75835 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts about any other playlist leave this screen untouched, because
		// isPlaylistActive compares the activity's playlist with the service's playlist.
		if (activity.isPlaylistActive()) {
			if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
				intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state name, so the STATE extra must carry
				// an AudioService.PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing: {
					// Show the name of the stream while it is loading.
					if (activity.mAudioService != null) {
						Radio75835.setTrackTitle(activity, activity.mAudioService.getNowPlayingText());
					}
					Radio75835.updatePlayPauseButtons(activity, true);
					// A stream that is loading has no position yet, so the timer stops and the
					// seek bar and clock go back to zero.
					Radio75835.stopProgressUpdater(activity);
					if (activity.mSeekBar != null) {
						activity.mSeekBar.setProgress(0);
					}
					Radio75835.setTimeText(activity, "0:00");
					break;
				}
				case Stopped: {
					Radio75835.resetProgress(activity);
					Radio75835.updatePlayPauseButtons(activity, false);
					Radio75835.stopProgressUpdater(activity);
					// The title is cleared only when it isn't already the no_track placeholder, so
					// the placeholder stays visible after a stop.
					if (activity.mStatusText != null
							&& !activity.mStatusText.equals(activity.getString(R.string.no_track))) {
						Radio75835.setTrackTitle(activity, "");
					}
					break;
				}
				case Playing: {
					// The access$ calls return constants and their results are discarded;
					// refreshPlaybackUi does the real resync of title, time and buttons from the
					// service.
					Radio75835.access$3000();
					Radio75835.access$3700();
					activity.refreshPlaybackUi();
					Radio75835.updatePlayPauseButtons(activity, true);
					Radio75835.stopProgressUpdater(activity);
					break;
				}
				case Paused: {
					Radio75835.updatePlayPauseButtons(activity, false);
					// The progress timer runs only in the paused state; every other state stops
					// it.
					Radio75835.startProgressUpdater(activity);
					break;
				}
				default:
					break;
				}
				// The rows are redrawn after every state change so that the list shows the current
				// track and its state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.mSeekBar != null) {
					int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					activity.mSeekBar.setProgress(position);
					Radio75835.setTimeText(activity, Radio75835.formatTime(position));
				} else {
					Radio75835.access$3700();
					int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					Radio75835.setTimeText(activity, Radio75835.formatTime(position));
				}
			} else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio75835.access$4000();
				String status = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
				if (status != null && status.length() != 0) {
					// Keep the title cleared while the service is stopped.
					if (activity.mAudioService != null
							&& activity.mAudioService.getState() == AudioService.PlaybackState.Stopped
							&& activity.mStatusText != null
							&& !activity.mStatusText.equals(activity.getString(R.string.no_track))) {
						status = "";
					}
				} else {
					// A null or empty now-playing text falls back to the no_track string.
					status = activity.getString(R.string.no_track);
				}
				Radio75835.setTrackTitle(activity, status);
			} else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (message != null) {
					Radio75835.setTrackTitle(activity, message);
				}
			}
		}
	}
}
