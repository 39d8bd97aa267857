/*
 * Turns the audio service's local broadcasts into updates of the Radio75837 screen: the play and
 * pause buttons, the seek bar, the time text, the title and the blinking time. State changes
 * rewrite several of these views and then redraw the list, so rows show the new playback state.
 * Position, now-playing-text and error intents each touch a single view. The activity registers it
 * through LocalBroadcastManager in onStart and unregisters it in onStop, and it reads and writes
 * the activity's package-visible fields directly.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio75837$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and fields this receiver updates; supplied by the activity when it
     * registers the receiver.
     */
    final Radio75837 radio;

    public Radio75837$AudioServiceReceiver(Radio75837 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action is dropped unless the service is bound and its playlist matches the
        // activity's, so a screen showing a different playlist never changes its buttons or
        // titles.
        if (radio.isCurrentPlaylist()) {
            if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
                intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an AudioService.PlaybackState name; valueOf throws on null or an unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the bar to 0 and the time to "0:00", shows the play button
                    // and ends any pause blinking.
                    case Stopped:
                        // Clear progress.
                        if (radio.seekBar == null) {
                            // onStop sets seekBar to null, so the view is looked up again before
                            // the progress is reset.
                            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");

                        // Switch to play button.
                        radio.updatePlayPauseButtons(false);

                        // Stop the time blinking.
                        if (radio.positionTimer != null && radio.timeCurrentView != null) {
                            radio.positionTimer.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear title.
                        if (radio.statusText != null
                                && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            // statusText holds the last title given to setTrackTitle; the
                            // comparison leaves the no_track placeholder on screen and blanks any
                            // real title.
                            radio.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and the pause button,
                    // and resets progress for the new track.
                    case Preparing:
                        // Update title display.
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }

                        // Switch to pause button.
                        radio.updatePlayPauseButtons(true);

                        // Stop the time blinking.
                        if (radio.positionTimer != null && radio.timeCurrentView != null) {
                            radio.positionTimer.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear progress.
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing relies on refreshPlaybackUi to show the service position and to
                        // post positionUpdater again after one second.
                        radio.refreshPlaybackUi();

                        // Switch to pause button.
                        radio.updatePlayPauseButtons(true);

                        // Stop the time blinking.
                        if (radio.positionTimer != null && radio.timeCurrentView != null) {
                            radio.positionTimer.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused blinks the time and keeps the last position on screen.
                    case Paused:
                        // Switch to play button.
                        radio.updatePlayPauseButtons(false);

                        // Blink the time while paused.
                        if (radio.positionTimer != null) {
                            radio.positionTimer.start();
                        }
                        break;
                }
                // Redraws the rows after any state change so the adapter can mark the playing
                // track.
                BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                if (radio.seekBar != null) {
                    // The same SEEK_POSITION value, 0 when absent, drives the seek bar and,
                    // through TimeFormat.format, the time text; without a bar only the text
                    // changes.
                    int pos = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormat.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormat.format(pos));
                }
            } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songName = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A real text is replaced by
                // "" while the service is stopped and a real title is showing, matching what the
                // Stopped branch does.
                if (songName == null || songName.length() == 0) {
                    songName = radio.getString(R.string.no_track);
                } else if (radio.audioService != null
                        && radio.audioService.getState() == AudioService.PlaybackState.Stopped
                        && radio.statusText != null
                        && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                    // Blank the title while playback is stopped.
                    songName = "";
                }
                // setTrackTitle also records the text in statusText, which is saved and restored
                // with the activity.
                radio.setTrackTitle(songName);
            } else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no update here.
            } else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                String errorString = intent
                        .getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorString != null) {
                    radio.setTrackTitle(errorString);
                }
            }
        }
    }
}
