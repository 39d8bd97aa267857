/*
 * Handles the broadcasts of Radio75833_PlaylistManager for a Radio75833 activity;
 * Radio75833.onStart registers it with registerReceiver and onStop unregisters it. PLAYLIST_LOADED
 * and PLAYLIST_EXPANDED both fetch the manager's current playlist, give it repeat OFF and the
 * activity's shuffle mode, store it in activity.playlist, pass it to syncServicePlaylist and
 * rebind the list. LOADED also saves the playlist and refreshes the now-playing views.
 * PLAYLIST_NOT_LOADED starts activity.expandPlaylist(), whose result returns here as
 * PLAYLIST_EXPANDED. Both EXPANDED and an ERROR_EXPANDING status hide the refresh progress.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

public class Radio75833$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio75833 activity;

    public Radio75833$PlaylistManagerReceiver(Radio75833 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean applyToPlayer;
            // Computed before activity.playlist is replaced, so it compares the service's list
            // with the previous playlist. It is true when the service has no list yet or already
            // holds one matching the old playlist.
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist))) {
                applyToPlayer = true;
            } else {
                applyToPlayer = false;
            }
            Radio75833 activity = this.activity;
            // Repeat is reset to OFF for every loaded list; the REPEAT_MODE preference is not read
            // back here.
            RepeatMode repeatMode = RepeatMode.OFF; 
            // Read before the swap, so the old playlist's shuffle mode carries over to the new
            // one.
            ShuffleMode shuffleMode = activity.getPlaylistMode();
            Playlist newList = Radio75833_PlaylistManager.getCurrentPlaylist();
            // When the manager has no current playlist, a LOADED broadcast changes nothing.
            if (newList != null) {
                activity.playlist = newList;
                activity.playlist.repeatMode = repeatMode;
                activity.playlist.shuffleMode = shuffleMode;
                
                activity.syncServicePlaylist(activity.playlist);

                activity.bindListAdapter(activity.getListView());
                activity.savePlaylist();
                if (applyToPlayer) {
                    // When applyToPlayer holds, the service gets the new list even if
                    // syncServicePlaylist returned early without handing it over.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.playerType = 3;
                }
                activity.updateNowPlaying();
                // If the audio service is paused on the current track, pause the ticker.
                boolean isActive = activity.audioService != null && activity.isPlayingThisPlaylist();
                // Mirrors the Paused case of the audio receiver, which also starts the ticker.
                if (isActive && activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (activity.ticker != null) {
                        activity.ticker.start();
                    }
                }
            }
        } else if ("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so expand a new one.
            activity.expandPlaylist();
        } else if ("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean applyToPlayer;
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist))) {
                applyToPlayer = true;
            } else {
                applyToPlayer = false;
            }
            
            Radio75833 activity = this.activity;
            RepeatMode repeatMode = RepeatMode.OFF; 
            ShuffleMode shuffleMode = activity.getPlaylistMode();
            Playlist newList = Radio75833_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                activity.playlist = newList;
                activity.playlist.repeatMode = repeatMode;
                activity.playlist.shuffleMode = shuffleMode;
                
                activity.syncServicePlaylist(activity.playlist);
                
                activity.bindListAdapter(activity.getListView());
                if (applyToPlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.playerType = 3;
                }
            }
            // Runs even when newList is null, so the progress shown by expandPlaylist ends on this
            // broadcast.
            activity.hideRefreshProgress();
        } else if ("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.evronor.thuglife.Radio75833.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
            if (status != null) {
                // Enum.valueOf throws for a status string that names no PlaylistStatus constant.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }

}
