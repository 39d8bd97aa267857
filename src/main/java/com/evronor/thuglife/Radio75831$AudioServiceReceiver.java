/*
 * Turns AudioService broadcasts into updates of the Radio75831 screen, reading and writing the
 * activity's package-private views, ticker and status text directly. Nothing changes unless the
 * service is playing the activity's own list. STATE_CHANGED drives the play and pause buttons,
 * seek bar, elapsed time and title, then redraws the list rows. POSITION_CHANGED moves the seek
 * bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio75831$AudioServiceReceiver extends BroadcastReceiver {
	final Radio75831 activity;

	/**
	 * The activity is fixed at construction; onStart creates one receiver per start and registers
	 * it with LocalBroadcastManager.
	 */
	public Radio75831$AudioServiceReceiver(Radio75831 activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked before the action, so broadcasts that arrive while the service plays another
		// list leave this screen unchanged.
		if (activity.isPlayingThisList())
			if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
				int playerType = intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
				// STATE must name an AudioService.PlaybackState; valueOf throws on a missing or unknown name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				// Paused starts progressTicker; Playing, Stopped and Preparing stop it and force
				// timeCurrent visible, so the label is visible in every state except Paused.
				switch (playerState) {
				case Playing:
					activity.refreshPlayback();
					activity.updateControls(true);
					if (activity.progressTicker != null && activity.timeCurrent != null) {
						activity.progressTicker.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.updateControls(false);
					if (activity.progressTicker != null)
						activity.progressTicker.start();
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again here before being reset to
					// 0.
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setTimeText("0:00");
					activity.updateControls(false);
					if (activity.progressTicker != null && activity.timeCurrent != null) {
						activity.progressTicker.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					// A title that is null or already the no_track text is kept; any other title
					// is cleared when playback stops.
					if (activity.statusText == null || activity.statusText
							.equals(activity.getString(R.string.no_track)))
						break;
					activity.setTrackTitle("");
					break;
				case Preparing:
					// Preparing already shows the pause button through updateControls(true) and
					// the service's now-playing text as the title.
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updateControls(true);
					if (activity.progressTicker != null && activity.timeCurrent != null) {
						activity.progressTicker.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setTimeText("0:00");
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the list reflects the new playback
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position extra defaults to 0 and TimeFormat.format turns it into the
					// time text; the seek bar moves only when it has already been looked up.
					int seekPosition = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormat.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes no_track. A real text becomes "" when the
				// service is stopped and the title is neither null nor no_track, so a stopped
				// player that shows some old title gets a blank title.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null) {
					AudioService.PlaybackState playerState = activity.audioService
							.getState();
					if (playerState == AudioService.PlaybackState.Stopped
							&& !(activity.statusText == null || activity.statusText
							.equals(activity.getString(R.string.no_track))))
						text = "";
				}
				activity.setTrackTitle(text);
			} else if (!"com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						activity.setTrackTitle(errorMessage);
				}
			}
	}
}
