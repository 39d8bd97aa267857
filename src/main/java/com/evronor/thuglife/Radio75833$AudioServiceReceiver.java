/*
 * Turns the audio service's broadcasts into updates of a Radio75833 activity's views.
 * Radio75833.onStart registers it through LocalBroadcastManager for STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and onStop unregisters it.
 * Each intent is dropped unless activity.isPlayingThisPlaylist() holds. STATE_CHANGED runs a
 * switch over AudioService.PlaybackState that sets the buttons, ticker, seek bar and time text and
 * then redraws the list, while the other actions set the time text or the track title. It reads
 * and writes the activity's package-visible fields such as seekBar, ticker, timeCurrentView and
 * statusText directly.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio75833$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose views and service reference are read and changed; set once by the
     * constructor.
     */
    final Radio75833 activity;

    public Radio75833$AudioServiceReceiver(Radio75833 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist() is false while audioService is null or while the service holds a
        // list that does not match activity.playlist. Broadcasts that arrive before the binding
        // completes, or that belong to another playlist, therefore change nothing.
        if (activity.isPlayingThisPlaylist() == false) {
            // Ignore intents if the current playlist is not playing.
        } else if (!"com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
            if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, so the bar and the time text go
                    // back to the start.
                    int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(position));
                }
            } else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textValue = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
                // A null or empty text is replaced by R.string.no_track.
                if (textValue == null || textValue.length() == 0) {
                    textValue = activity.getString(R.string.no_track);    
                } else {
                    // With the service Stopped, non-empty text is blanked when the title shows
                    // something other than no_track. Example: statusText "Song A" and new text
                    // "Song B" give an empty title, while a null statusText keeps "Song B".
                    if (activity.audioService != null
                            && activity.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        boolean clearText = activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track));
                        if (clearText) {
                            textValue = "";
                        }
                    }
                }
                activity.setTrackTitle(textValue);
            } else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
                if (status != null) {
                    activity.setTrackTitle(status);
                }
            }
        } else {
            String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE");
            intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
            // constant, so the sender has to supply a valid name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
            case Playing:
                activity.updateNowPlaying();
                activity.updatePlayPauseButtons(true);
                // Playing stops the ticker and forces the time view visible, but only when both
                // exist. Paused is the one state below that starts the ticker.
                if (activity.ticker != null) {
                    if (activity.timeCurrentView != null) {
                        activity.ticker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Preparing:
                if (activity.audioService != null) {
                    AudioService service = activity.audioService; 
                    activity.setTrackTitle(service.getNowPlayingText());
                }
                activity.updatePlayPauseButtons(true);
                if (activity.ticker != null) {
                    if (activity.timeCurrentView != null) {
                        activity.ticker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                }
                // A preparing track starts from zero: bar progress 0 and time text "0:00".
                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }
                activity.setTimeText("0:00");
                break;
            case Paused:
                activity.updatePlayPauseButtons(false);
                if (activity.ticker != null) {
                    activity.ticker.start();
                }
                break;
            case Stopped:
                // Radio75833.onStop may have cleared seekBar, so it is looked up again by
                // R.id.seekbar before being reset.
                if (activity.seekBar == null) {
                    activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                }
                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }
                activity.setTimeText("0:00");
                activity.updatePlayPauseButtons(false);
                if (activity.ticker != null) {
                    if (activity.timeCurrentView != null) {
                        activity.ticker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                }
                // The title is cleared only when it shows text other than no_track; a null
                // statusText leaves it alone.
                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    activity.setTrackTitle("");
                }
                break;
            default:
                break;
            }
            // Rows are redrawn after every state change, unknown states included. The cast
            // requires the list adapter to be a BaseAdapter.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
