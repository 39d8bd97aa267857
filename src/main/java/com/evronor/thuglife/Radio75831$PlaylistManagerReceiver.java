package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the manager loads or expands. PLAYLIST_NOT_LOADED falls back to expanding
 * from resources.
 */
public class Radio75831$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio75831 activity;

	public Radio75831$PlaylistManagerReceiver(Radio75831 activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evronor.thuglife.Radio75831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced: true when the service has no playlist or
			// t().b() holds for the old one.
			boolean swap = activity.audioService != null
					&& (activity.audioService.t() == null || activity.audioService.t()
							.b(activity.playlist));
			// A loaded playlist always starts with repeat off.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist loadedPlaylist = Radio75831_PlaylistManager.a();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.a(repeatMode);
				activity.playlist.a(shuffleMode);
				// Hands the new playlist to the service, keeping its current track where possible.
				syncService:
				if (activity.audioService != null && loadedPlaylist != null) {
					Playlist servicePlaylist = activity.audioService.t();
					if (servicePlaylist != null) {
						Playlist.m();
						if (!servicePlaylist.a((Object) activity.playlist)) {
							if (servicePlaylist.b(loadedPlaylist)) {
								// When the service's index is -1 or no longer matches z(), z() is
								// looked up in the new list by item, then by b(). e() rejects a -1
								// result.
								int index = servicePlaylist.j();
								if (index == -1
										|| !AudioItem
												.a(servicePlaylist
														.b(index), activity.audioService.z())) {
									AudioItem audioItem = activity.audioService.z();
									if (audioItem != null) {
										index = loadedPlaylist.a(audioItem);
										if (index == -1)
											index = loadedPlaylist
												.a(audioItem.b());
									} else
										index = -1;
								}
								if (loadedPlaylist.e(index))
									loadedPlaylist.c(index);
							} else
								break syncService;
						}
						loadedPlaylist.a(activity.audioService.u());
					}
					activity.audioService.a(loadedPlaylist);
					activity.audioService.b();
				}
				activity.bindList(activity.getListView());
				// Saved right after loading, so the file reflects the playlist now in use.
				activity.savePlaylist();
				if (swap) {
					activity.audioService.a(activity.playlist);
					activity.audioService.b();
				}
				activity.refreshPlayback();
				if (activity.audioService != null && activity.isPlayingThisList()
						&& activity.audioService
								.u() == PlayerState.Paused) {
					if (activity.progressTicker != null)
						activity.progressTicker.a();
				}
			}
		} else if ("com.evronor.thuglife.Radio75831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			activity.expandPlaylist();
		else if ("com.evronor.thuglife.Radio75831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same sequence as PLAYLIST_LOADED, except that the result is not saved here and the
			// spinner is always hidden.
			boolean swap = activity.audioService != null && (activity.audioService.t() == null
					|| activity.audioService.t().b(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist expandedPlaylist = Radio75831_PlaylistManager.a();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.a(repeatMode);
				activity.playlist.a(shuffleMode);
				// Hands the new playlist to the service, keeping its current track where possible.
				syncService:
				if (activity.audioService != null && expandedPlaylist != null) {
					Playlist servicePlaylist = activity.audioService.t();
					if (servicePlaylist != null) {
						Playlist.m();
						if (!servicePlaylist.a((Object) activity.playlist)) {
							if (servicePlaylist.b(expandedPlaylist)) {
								int index = servicePlaylist.j();
								if (index == -1
										|| !AudioItem
												.a(servicePlaylist
														.b(index), activity.audioService.z())) {
									AudioItem audioItem = activity.audioService.z();
									if (audioItem != null) {
										index = expandedPlaylist.a(audioItem);
										if (index == -1)
											index = expandedPlaylist
												.a(audioItem.b());
									} else
										index = -1;
								}
								if (expandedPlaylist.e(index))
									expandedPlaylist.c(index);
							} else
								break syncService;
						}
						expandedPlaylist.a(activity.audioService
								.u());
					}
					activity.audioService.a(expandedPlaylist);
					activity.audioService.b();
				}
				activity.bindList(activity.getListView());
				if (swap) {
					activity.audioService.a(activity.playlist);
					activity.audioService.b();
				}
			}
			// Hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		} else if ("com.evronor.thuglife.Radio75831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.evronor.thuglife.Radio75831.PlaylistManager.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.evronor.thuglife.PlaylistManager.extra.STATUS");
			if (errorMessage != null) {
				// STATUS must name a PlaylistStatus. Only ERROR_EXPANDING changes the UI.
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
