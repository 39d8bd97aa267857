/*
 * Applies playlist manager results to the owning activity. A loaded or expanded playlist is read
 * from the manager's static current playlist. It gets repeat OFF and the activity's shuffle mode,
 * is handed to the audio service, and is shown in the list. A failed load starts an expansion, and
 * an expansion error hides the refresh progress. Whether the service should take the new playlist
 * is decided before the activity's playlist field is replaced, because that check compares against
 * the old list.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

public class Radio75836$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio75836 activity;

    public Radio75836$PlaylistManagerReceiver(Radio75836 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service is bound and has no playlist or one matching the activity's
            // current list. It is computed first because activity.playlist is overwritten below.
            final boolean playlistIsPlaying = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlaylistMode();
            // The manager's result comes through a static current playlist. A null there leaves
            // the activity's playlist, list and service untouched.
            Playlist restoredList = Radio75836_PlaylistManager.getCurrentPlaylist();
            if (restoredList != null) {
                activity.playlist = restoredList;
                activity.playlist.repeatMode = repeatMode;
                activity.playlist.shuffleMode = shuffleMode;
                // Gives the bound service the new playlist along with the service's playback state
                // before the list is redrawn.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                // Saving through the manager also republishes this playlist as the manager's
                // current playlist and writes it to the playlist file.
                activity.savePlaylist();
                if (playlistIsPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.playerType = 3;
                }

                activity.updateNowPlaying();

                // When the service is paused on this playlist, the time blinks.
                if (activity.audioService != null && activity.isPlaylistPlaying()
                        && activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (activity.progressTimer != null) {
                        activity.progressTimer.start();
                    }
                }
            }
        } else if ("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist was loaded, so the manager is asked to rebuild it from the
            // track resources, and the refresh spinner starts.
            activity.expandPlaylist();
        } else if ("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Takes the playlist in the same way as a load, but without saving here:
            // expandPlaylist already asks the manager to save after expanding.
            final boolean playlistIsPlaying = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlaylistMode();
            Playlist restoredList = Radio75836_PlaylistManager.getCurrentPlaylist();
            if (restoredList != null) {
                activity.playlist = restoredList;
                activity.playlist.repeatMode = repeatMode;
                activity.playlist.shuffleMode = shuffleMode;
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                if (playlistIsPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.playerType = 3;
                }
            }

            // The spinner is hidden even when the manager produced no playlist, so it does not
            // keep spinning.
            activity.hideRefreshProgress();
        } else if ("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved
        } else if ("com.evronor.thuglife.Radio75836.PlaylistManager.broadcast.ERROR".equals(action)) {
            // ERROR carries a PlaylistStatus name, and a name matching no constant makes valueOf
            // throw. Only ERROR_EXPANDING has an effect: it clears the spinner that expandPlaylist
            // started.
            String status = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch(playlistStatus) {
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
