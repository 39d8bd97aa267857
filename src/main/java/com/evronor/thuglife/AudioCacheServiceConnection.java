/*
 * Binds seven older screen classes to AudioCacheService, each through its own constructor. The
 * constructor builds two actions: one stores the bound service in that screen's field, and the
 * other clears the field on disconnect. For some screens, the disconnect action also drops a
 * pending request or resets a bound flag. The two ServiceConnection callbacks only run these
 * actions.
 */
package com.evronor.thuglife;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.function.Consumer;

/**
 * An older screen's connection to AudioCacheService: the screen uses the bound service for its
 * cache actions (without it they go to the service by intent), and forgets a pending cache
 * request when the service goes away.
 */
final class AudioCacheServiceConnection implements ServiceConnection {

	/**
	 * Set once by the constructor; onServiceConnected passes it the service, or null.
	 */
	private final Consumer<AudioCacheService> connected;
	private final Runnable disconnected;

	AudioCacheServiceConnection(final Radio75831 a) {
		connected = s -> a.audioCacheService = s;
		disconnected = () -> {
			a.audioCacheService = null;
			a.pendingOperation = null;
		};
	}

	AudioCacheServiceConnection(final Radio75833 a) {
		connected = s -> a.audioCacheService = s;
		disconnected = () -> a.audioCacheService = null;
	}

	AudioCacheServiceConnection(final Radio75834 a) {
		connected = s -> a.cacheService = s;
		disconnected = () -> a.cacheService = null;
	}

	/**
	 * Radio75835 is the only screen given a bound flag; it is kept beside the service field and
	 * follows connect and disconnect.
	 */
	AudioCacheServiceConnection(final Radio75835 a) {
		connected = s -> {
			a.mAudioCacheService = s;
			a.mCacheServiceBound = true;
		};
		disconnected = () -> {
			a.mAudioCacheService = null;
			a.mCacheServiceBound = false;
			Radio75835.clearPendingRequest(a);
		};
	}

	AudioCacheServiceConnection(final Radio75836 a) {
		connected = s -> a.audioCacheService = s;
		disconnected = () -> a.audioCacheService = null;
	}

	AudioCacheServiceConnection(final Radio75837 a) {
		connected = s -> a.audioCacheService = s;
		disconnected = () -> {
			a.audioCacheService = null;
			a.pendingRequest = null;
		};
	}

	AudioCacheServiceConnection(final Radio75838 a) {
		connected = s -> a.audioCacheService = s;
		disconnected = () -> a.audioCacheService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Any binder that is not a ServiceBinder passes null, so the screen's field is cleared
		// rather than keeping an older service.
		connected.accept(binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get() : null);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Android calls this when the connection is lost, not when the screen unbinds itself.
		disconnected.run();
	}
}
