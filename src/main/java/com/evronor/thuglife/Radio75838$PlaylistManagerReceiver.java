/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * radio.playlist, takes the fixed repeat mode and the current shuffle mode, goes to the service
 * and is shown in the list. When no saved playlist can be loaded, an expansion is started instead.
 * An expansion error only hides the progress indicator.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

public class Radio75838$PlaylistManagerReceiver extends BroadcastReceiver {
    
    final Radio75838 radio;
    
    public Radio75838$PlaylistManagerReceiver(Radio75838 outer) {
        radio = outer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        
        if ("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // Computed before radio.playlist is replaced. The service gets the new playlist below
            // only if it had none or was on the old one.
            boolean needsResume = (radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null ||
                    radio.audioService.getPlaylist().matches(radio.playlist)));

            RepeatMode repeatMode = Radio75838.getRepeatMode();
            ShuffleMode shuffleMode = radio.getPlaylistMode();
            // The manager holds the result in a static slot. A null here leaves the activity's
            // playlist and the service untouched.
            Playlist loaded = Radio75838_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                radio.playlist = loaded;
                radio.playlist.repeatMode = repeatMode;
                radio.playlist.shuffleMode = shuffleMode;
                radio.syncServicePlaylist(radio.playlist);
                radio.updateListAdapter(radio.getListView());
                // Only the loaded case saves here. For an expansion, expandPlaylist already asks
                // the manager to save through its request extra.
                radio.savePlaylist();
                
                // syncServicePlaylist has usually handed the playlist over already; this repeats
                // the hand-over, with playerType 3, whenever needsResume was true.
                if (needsResume) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.playerType = 3;
                }
                
                radio.updateNowPlaying();
                
                // Restarts the ticker when the service is paused on the new playlist, as the
                // Paused state broadcast would.
                if (radio.audioService != null
                    && radio.isPlayingThisPlaylist()
                    && radio.audioService.getState() == AudioService.PlaybackState.Paused) {
                    radio.startProgressTicker();
                }
            }
            
        } else if ("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            
            // No saved playlist is usable, so it is built again from the resources.
            radio.expandPlaylist();
            
        } else if ("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            boolean needsResume = (radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null ||
                    radio.audioService.getPlaylist().matches(radio.playlist)));

            RepeatMode repeatMode = Radio75838.getRepeatMode();
            ShuffleMode shuffleMode = radio.getPlaylistMode();
            Playlist expanded = Radio75838_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
                radio.playlist = expanded;
                radio.playlist.repeatMode = repeatMode;
                radio.playlist.shuffleMode = shuffleMode;
                radio.syncServicePlaylist(radio.playlist);
                radio.updateListAdapter(radio.getListView());
                
                if (needsResume) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.playerType = 3;
                }
            }
            
            // Runs even when no playlist came back, which ends the progress indicator started by
            // expandPlaylist.
            radio.hideProgress();
            
        } else if ("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.evronor.thuglife.Radio75838.PlaylistManager.broadcast.ERROR".equals(action)) {
            
            String playlistStatus = intent.getStringExtra(
                    "com.evronor.thuglife.PlaylistManager.extra.STATUS");
            
            PlaylistStatus status = null;
            if (playlistStatus != null) {
                try {
                    // An unknown status name becomes null instead of throwing, and the switch
                    // below is then skipped.
                    status = PlaylistStatus.valueOf(playlistStatus);
                } catch (IllegalArgumentException e) {
                    status = null;
                }
            }
            
            if (status != null) {
    
                // Only ERROR_EXPANDING needs handling, because it must end the progress shown
                // during an expansion.
                switch (status) {
                    case ERROR_EXPANDING:
                        radio.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
