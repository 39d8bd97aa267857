/*
 * Applies the results of Radio75835_PlaylistManager to the activity. When a playlist is loaded or
 * expanded, it takes the manager's current playlist, sets repeat to OFF and keeps the activity's
 * shuffle mode. It then passes the playlist to the service and the list, and switches the service
 * to it only when the service is free or already on a matching playlist. A failed load falls back
 * to a full expansion. Both a finished expansion and an expansion error remove the action-bar
 * progress.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

/**
 * Receives broadcasts from the playlist manager service.
 */
public class Radio75835$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio75835 activity;

	public Radio75835$PlaylistManagerReceiver(Radio75835 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Only hand the new playlist to the service if the service is
			// playing the activity's playlist or none at all.
			boolean useNewPlaylist = true;
			// The flag is false when no service is bound, which also keeps the later setPlaylist
			// call from reaching a null service. For example, a service holding a non-matching
			// playlist gives false, so its playback is not taken over.
			if (activity.mAudioService == null
					|| activity.mAudioService.getPlaylist() != null
					&& !activity.mAudioService.getPlaylist().matches(activity.mPlaylist)) {
				useNewPlaylist = false;
			}

			// A playlist delivered by the manager always starts with repeat OFF, whatever repeat
			// mode the activity had before.
			RepeatMode repeatMode = Radio75835.initialRepeatMode();
			ShuffleMode shuffleMode = activity.getPlaylistMode();
			Playlist playlist = Radio75835_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the activity, the service and the list unchanged.
			if (playlist != null) {
				activity.mPlaylist = playlist;
				activity.mPlaylist.repeatMode = repeatMode;
				activity.mPlaylist.shuffleMode = shuffleMode;
				Radio75835.giveServicePlaylist(activity, activity.mPlaylist);
				Radio75835.updateListView(activity, activity.getListView());
				// Only the loaded branch writes the playlist back to disk; the expand request
				// already carries SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				if (useNewPlaylist) {
					activity.mAudioService.setPlaylist(activity.mPlaylist);
					activity.mAudioService.playerType = 3;
				}
				Radio75835.access$3000();
				Radio75835.access$3700();
				activity.refreshPlaybackUi();
				// If paused, update the position once.
				if (activity.mAudioService != null && activity.isPlaylistActive()
						&& activity.mAudioService.getState() == AudioService.PlaybackState.Paused) {
					Radio75835.startProgressUpdater(activity);
				}
				Radio75835.access$4400();
			}
		} else if ("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved playlist was young enough, so the playlist is rebuilt from the resource
			// arrays.
			activity.expandPlaylist();
		} else if ("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean useNewPlaylist = true;
			if (activity.mAudioService == null
					|| activity.mAudioService.getPlaylist() != null
					&& !activity.mAudioService.getPlaylist().matches(activity.mPlaylist)) {
				useNewPlaylist = false;
			}

			RepeatMode repeatMode = Radio75835.initialRepeatMode();
			ShuffleMode shuffleMode = activity.getPlaylistMode();
			Playlist playlist = Radio75835_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.mPlaylist = playlist;
				activity.mPlaylist.repeatMode = repeatMode;
				activity.mPlaylist.shuffleMode = shuffleMode;
				Radio75835.giveServicePlaylist(activity, activity.mPlaylist);
				Radio75835.updateListView(activity, activity.getListView());
				if (useNewPlaylist) {
					activity.mAudioService.setPlaylist(activity.mPlaylist);
					activity.mAudioService.playerType = 3;
				}
				Radio75835.access$4400();
			}
			// Remove the ActionBar's indeterminate progress.
			activity.hideRefreshProgress();
		} else if ("com.evronor.thuglife.Radio75835.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent
					.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on an unknown status name. Of all the statuses, only
				// ERROR_EXPANDING has an effect: it clears the progress spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING: {
					activity.hideRefreshProgress();
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
