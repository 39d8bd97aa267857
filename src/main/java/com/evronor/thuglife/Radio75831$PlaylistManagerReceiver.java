/*
 * Applies results from Radio75832_PlaylistManager to Radio75831. Each broadcast carries only an
 * action, and the playlist is taken from the manager's static getCurrentPlaylist(). LOADED and
 * EXPANDED both adopt that playlist with repeat reset to OFF and the current shuffle mode, hand it
 * to AudioService while carrying over the service's current track, and rebind the list. LOADED
 * also saves the list and restarts the ticker when the service is paused, and EXPANDED hides the
 * refresh spinner. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
 * status hides the spinner.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.evronor.thuglife.Playlist.RepeatMode;
import com.evronor.thuglife.Playlist.ShuffleMode;

public class Radio75831$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio75831 activity;

	public Radio75831$PlaylistManagerReceiver(Radio75831 activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced: true when the service has no playlist or
			// getPlaylist().matches() holds for the old one.
			boolean swap = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist()
							.matches(activity.playlist));
			// Repeat is reset to OFF on every load. Shuffle comes from currentShuffleMode(), which
			// reads activity.playlist while it still holds the old list.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist loadedPlaylist = Radio75832_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.repeatMode = repeatMode;
				activity.playlist.shuffleMode = shuffleMode;
				// Hands the new playlist to the service, keeping its current track where possible.
				syncService:
				if (activity.audioService != null && loadedPlaylist != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if (servicePlaylist != null) {
						Playlist.ensureLoaded();
						// When the service already holds an equal playlist, the index remap is
						// skipped, but its playback state is still copied below.
						if (!servicePlaylist.equals(activity.playlist)) {
							if (servicePlaylist.matches(loadedPlaylist)) {
								// When the service's index is -1 or no longer matches
								// getCurrentItem(), that item is looked up in the new list with
								// indexOf(), then by its uri with indexOfUri(). isValidIndex()
								// rejects a -1 result.
								int index = servicePlaylist.getCurrentIndex();
								if (index == -1
										|| !AudioItem.areSame(servicePlaylist
														.getItem(index), activity.audioService.getCurrentItem())) {
									AudioItem audioItem = activity.audioService.getCurrentItem();
									if (audioItem != null) {
										index = loadedPlaylist.indexOf(audioItem);
										if (index == -1)
											index = loadedPlaylist
												.indexOfUri(audioItem.uri);
									} else
										index = -1;
								}
								if (loadedPlaylist.isValidIndex(index))
									loadedPlaylist.setCurrentIndex(index);
							} else
								break syncService;
						}
						// The adopted list takes the service's playback state, so rows and
						// controls agree with the player.
						loadedPlaylist.playbackState = activity.audioService.getState();
					}
					activity.audioService.setPlaylist(loadedPlaylist);
					// 3 is the same player type that onStart and the play button send in their
					// intents.
					activity.audioService.playerType = 3;
				}
				activity.bindList(activity.getListView());
				// Only this branch saves; expandPlaylist already sets SAVE_AFTER_EXPANDING on its
				// request.
				activity.savePlaylist();
				// swap describes the service's list before replacement. If the service had none,
				// or was on the old activity list, it gets the new list here even when the match
				// check above broke out.
				if (swap) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.playerType = 3;
				}
				activity.refreshPlayback();
				// When the service is paused on this list, the ticker is restarted, as in the
				// Paused case of the audio receiver.
				if (activity.audioService != null && activity.isPlayingThisList()
						&& activity.audioService
								.getState() == AudioService.PlaybackState.Paused) {
					if (activity.progressTicker != null)
						activity.progressTicker.start();
				}
			}
		} else if ("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			activity.expandPlaylist();
		else if ("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean swap = activity.audioService != null && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist expandedPlaylist = Radio75832_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.repeatMode = repeatMode;
				activity.playlist.shuffleMode = shuffleMode;
				// Hands the new playlist to the service, keeping its current track where possible.
				syncService:
				if (activity.audioService != null && expandedPlaylist != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if (servicePlaylist != null) {
						Playlist.ensureLoaded();
						if (!servicePlaylist.equals(activity.playlist)) {
							if (servicePlaylist.matches(expandedPlaylist)) {
								int index = servicePlaylist.getCurrentIndex();
								if (index == -1
										|| !AudioItem.areSame(servicePlaylist
														.getItem(index), activity.audioService.getCurrentItem())) {
									AudioItem audioItem = activity.audioService.getCurrentItem();
									if (audioItem != null) {
										index = expandedPlaylist.indexOf(audioItem);
										if (index == -1)
											index = expandedPlaylist
												.indexOfUri(audioItem.uri);
									} else
										index = -1;
								}
								if (expandedPlaylist.isValidIndex(index))
									expandedPlaylist.setCurrentIndex(index);
							} else
								break syncService;
						}
						expandedPlaylist.playbackState = activity.audioService
								.getState();
					}
					activity.audioService.setPlaylist(expandedPlaylist);
					activity.audioService.playerType = 3;
				}
				activity.bindList(activity.getListView());
				if (swap) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.playerType = 3;
				}
			}
			// Runs even when no playlist came back, so the spinner comes down after every
			// expansion result.
			activity.hideRefreshProgress();
		} else if ("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.evronor.thuglife.Radio75832.PlaylistManager.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
			if (errorMessage != null) {
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
				// otherwise; only ERROR_EXPANDING changes the screen.
				PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
				switch (status) {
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
