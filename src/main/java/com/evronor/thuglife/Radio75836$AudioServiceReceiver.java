/*
 * Copies audio service broadcasts into the owning activity's play and pause buttons, seek bar,
 * time text and track title. onReceive acts only while the service holds a playlist matching the
 * activity's own; otherwise every broadcast is dropped. State changes reset or restart the blink
 * timer, seek bar and time display. Position broadcasts move the seek bar and time text. Text and
 * error broadcasts set the title. The receiver reads and writes the activity's package-visible
 * fields directly, so it depends on their null checks and lazy lookups.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio75836$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views, cached service and status text this receiver updates; set once by the
     * constructor.
     */
    final Radio75836 activity;

    public Radio75836$AudioServiceReceiver(Radio75836 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        // Only handle broadcasts while the service is playing this activity's playlist
        if (activity.isPlaylistPlaying()) {
            // STATE_CHANGED carries the name of an AudioService.PlaybackState constant in its
            // STATE extra.
            if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
                intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no AudioService.PlaybackState.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing means a new track is loading. The title is taken from the service, the
                // seek bar is put at zero, the time shows 0:00, and the pause button is shown
                // before any audio is heard.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    // The blink timer started on pause may have left the time view hidden, so it
                    // is stopped and the view is made visible again.
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    break;
                case Playing:
                    // Playing: updateNowPlaying refreshes the time and schedules position polling,
                    // and any blink left over from a pause is ended.
                    activity.updateNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused: the play button comes back and the time text starts blinking until
                    // play, stop or onStop ends it.
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null) {
                        activity.progressTimer.start();
                    }
                    break;
                case Stopped:
                    // onStop clears seekBar, so a Stopped broadcast arriving later looks the view
                    // up again before resetting it to zero.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when it shows something other than the no-track
                    // text. An existing no-track placeholder is left in place rather than blanked.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every handled state change ends with a list redraw, so the rows can pick up the
                // new playback state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED: the SEEK_POSITION extra, 0 if absent, sets both the seek bar
                // and the formatted time. Without a seek bar, only the time text changes.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text is replaced by the no-track string, and that string is
                // shown even when playback has stopped.
                String text = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null &&
                        activity.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Clear the title once playback has stopped
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            // Non-empty text arriving after a stop becomes an empty title, unless
                            // the title already reads no-track.
                            text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                // ERROR: a present message replaces the track title; a missing message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
