/*
 * Applies the playlist manager's broadcasts to Radio75837. LOADED and EXPANDED both take the
 * playlist held by Radio75837_PlaylistManager.getCurrentPlaylist(), install it as the activity's
 * playlist with repeat off and the current shuffle mode, hand it to the audio service and rebind
 * the list. NOT_LOADED starts an expansion, and the activity reacts to the EXPANDED broadcast that
 * follows it. An ERROR carrying ERROR_EXPANDING hides the refresh spinner. The activity registers
 * this receiver globally in onStart and unregisters it in onStop.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

public class Radio75837$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Activity whose playlist, service reference and list this receiver updates.
     */
    final Radio75837 radio;

    public Radio75837$PlaylistManagerReceiver(Radio75837 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before radio.playlist is replaced: it is true when the service is bound
            // and either holds no playlist or holds one that matches the playlist being replaced.
            boolean updatePlaylist = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null || radio.audioService
                            .getPlaylist().matches(radio.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            // getPlaybackMode still reads the old playlist at this point, so the user's shuffle
            // choice carries over to the new one.
            ShuffleMode shuffleMode = radio.getPlaybackMode();

            Playlist newPlaylist = Radio75837_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.repeatMode = repeatMode;
                radio.playlist.shuffleMode = shuffleMode;

                // syncServicePlaylist keeps the service's current track selected in the new
                // playlist and copies its playback state before the list adapter is pointed at it.
                radio.syncServicePlaylist(radio.playlist);
                radio.restoreListView(radio.getListView());

                // A loaded playlist is stored back through the manager's SAVE action; the expanded
                // branch does not call this because the expand intent already asks for a save
                // after expanding.
                radio.savePlaylist();

                // When the service was playing this playlist or had none, it is given the new
                // object so later play, next and previous requests act on it.
                if (updatePlaylist) {
                    // Update playlist in audio service.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.playerType = 3;
                }

                // A paused player needs positionTimer restarted after the refresh because
                // refreshPlaybackUi does not start the blinking.
                radio.refreshPlaybackUi();
                // A paused player blinks the time after the refresh.
                if (radio.audioService != null && radio.isCurrentPlaylist()
                        && radio.audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Blink the time while paused.
                    if (radio.positionTimer != null) {
                        radio.positionTimer.start();
                    }
                }
            }
        } else if ("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The manager could not load a stored playlist, so it is rebuilt from the resource
            // arrays; expandPlaylist also shows the refresh spinner.
            radio.expandPlaylist();
        } else if ("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same order as the LOADED branch: decide on the service update first, then replace
            // the playlist.
            boolean updatePlaylist = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = radio.getPlaybackMode();

            Playlist newPlaylist = Radio75837_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.repeatMode = repeatMode;
                radio.playlist.shuffleMode = shuffleMode;

                radio.syncServicePlaylist(radio.playlist);
                radio.restoreListView(radio.getListView());

                if (updatePlaylist) {
                    // Update playlist in audio service.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.playerType = 3;
                }
            }

            // Runs even when getCurrentPlaylist returned null, so the spinner started by
            // expandPlaylist always ends on EXPANDED.
            radio.hideProgressAction();
        } else if ("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.evronor.thuglife.Radio75837.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatusName = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
            if (playlistStatusName != null) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by stopping the
                // spinner that expandPlaylist started.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        radio.hideProgressAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
