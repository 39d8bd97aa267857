/*
 * Hands a bound AudioService to one of seven radio screens, each constructor capturing the fields
 * and methods of its own screen class. Android calls onServiceConnected, which pulls the service
 * out of the binder and runs the connected steps in a fixed order: store the service, mark the
 * screen bound, swap in the service's playlist and rebind the list, refresh the player UI, then
 * maybe start the ticker. onServiceDisconnected only clears the bound flag, so the screen's
 * service field keeps its last value.
 */
package com.evronor.thuglife;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.function.Consumer;

/**
 * An older screen's connection to AudioService. Once bound, the screen takes the service, and the
 * service's copy of its playlist when the service holds that playlist; it binds its list, which
 * starts the first track once after a fresh start, and shows the player's state. The time text
 * blinks while the service is paused on this playlist.
 */
final class AudioServiceConnection implements ServiceConnection {

	/**
	 * Set by whichever constructor ran, so one connection serves one screen for its whole life.
	 */
	private final Consumer<AudioService> connected;
	private final Runnable disconnected;

	/**
	 * All seven constructors run the same steps in the same order and differ only in the screen's
	 * field and method names, so a change to one belongs in all of them.
	 */
	AudioServiceConnection(final Radio75831 a) {
		connected = s -> {
			a.audioService = s;
			a.serviceBound = true;
			// Guards both a null service from a foreign binder and a screen whose playlist is not
			// built yet; in either case the list is not rebound.
			if (s != null && a.playlist != null) {
				// Takes the service's instance when the ids match, so the list shows the playlist
				// the service is playing; with no match the screen keeps its own.
				a.playlist = servicePlaylist(a.playlist, s);
				a.bindList(a.getListView());
			}
			// Runs even when the service is null, so the UI still reflects the bind.
			a.refreshPlayback();
			// Starts the ticker only when the service is paused on this screen's playlist;
			// otherwise the ticker is left as it is.
			if (s != null && a.isPlayingThisList() && s.isPaused()) {
				a.progressTicker.start();
			}
		};
		// The service field is left as it was; callers must check the flag before using it.
		disconnected = () -> a.serviceBound = false;
	}

	AudioServiceConnection(final Radio75833 a) {
		connected = s -> {
			a.audioService = s;
			a.bound = true;
			if (s != null && a.playlist != null) {
				a.playlist = servicePlaylist(a.playlist, s);
				a.bindListAdapter(a.getListView());
			}
			a.updateNowPlaying();
			if (s != null && a.isPlayingThisPlaylist() && s.isPaused()) {
				a.ticker.start();
			}
		};
		disconnected = () -> a.bound = false;
	}

	AudioServiceConnection(final Radio75834 a) {
		connected = s -> {
			a.audioService = s;
			a.serviceBound = true;
			if (s != null && a.playlist != null) {
				a.playlist = servicePlaylist(a.playlist, s);
				a.bindListAdapter(a.getListView());
			}
			a.updatePlaybackUi();
			if (s != null && a.isPlayingPlaylist() && s.isPaused()) {
				a.progressTicker.start();
			}
		};
		disconnected = () -> a.serviceBound = false;
	}

	AudioServiceConnection(final Radio75835 a) {
		connected = s -> {
			a.mAudioService = s;
			a.mIsBound = true;
			if (s != null && a.mPlaylist != null) {
				a.mPlaylist = servicePlaylist(a.mPlaylist, s);
				Radio75835.updateListView(a, a.getListView());
			}
			a.refreshPlaybackUi();
			if (s != null && a.isPlaylistActive() && s.isPaused()) {
				Radio75835.startProgressUpdater(a);
			}
		};
		disconnected = () -> a.mIsBound = false;
	}

	AudioServiceConnection(final Radio75836 a) {
		connected = s -> {
			a.audioService = s;
			a.serviceBound = true;
			if (s != null && a.playlist != null) {
				a.playlist = servicePlaylist(a.playlist, s);
				a.refreshList(a.getListView());
			}
			a.updateNowPlaying();
			if (s != null && a.isPlaylistPlaying() && s.isPaused()) {
				a.progressTimer.start();
			}
		};
		disconnected = () -> a.serviceBound = false;
	}

	AudioServiceConnection(final Radio75837 a) {
		connected = s -> {
			a.audioService = s;
			a.serviceBound = true;
			if (s != null && a.playlist != null) {
				a.playlist = servicePlaylist(a.playlist, s);
				a.restoreListView(a.getListView());
			}
			a.refreshPlaybackUi();
			if (s != null && a.isCurrentPlaylist() && s.isPaused()) {
				a.positionTimer.start();
			}
		};
		disconnected = () -> a.serviceBound = false;
	}

	AudioServiceConnection(final Radio75838 a) {
		connected = s -> {
			a.audioService = s;
			a.serviceBound = true;
			if (s != null && a.playlist != null) {
				a.playlist = servicePlaylist(a.playlist, s);
				a.updateListAdapter(a.getListView());
			}
			a.updateNowPlaying();
			if (s != null && a.isPlayingThisPlaylist() && s.isPaused()) {
				a.startProgressTicker();
			}
		};
		disconnected = () -> a.serviceBound = false;
	}

	/** The service's instance of the screen's playlist, with its current track, when the service holds it. */
	private static Playlist servicePlaylist(Playlist playlist, AudioService service) {
		// A null from the service keeps the screen's playlist; matches compares ids with
		// TextUtils.equals, so two playlists whose ids are both null also count as the same.
		Playlist held = service.getPlaylist();
		return held != null && playlist.matches(held) ? held : playlist;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Any binder that is not a ServiceBinder, null included, yields a null service, which the
		// connected steps guard against.
		connected.accept(binder instanceof ServiceBinder ? (AudioService) ((ServiceBinder<?>) binder).serviceRef.get() : null);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		disconnected.run();
	}
}
