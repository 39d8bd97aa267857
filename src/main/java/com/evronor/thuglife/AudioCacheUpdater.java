package com.evronor.thuglife;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Action com.evronor.thuglife.AudioCacheUpdater.action.SET_DOWNLOADED: records a finished download
 * (extras KEY = URI, PATH) as cached in the cache named AUDIO_CACHE_FILENAME, which need not be
 * AudioCacheService's current one, and saves that cache's index file. Broadcasts
 * com.evronor.thuglife.AudioCacheUpdater.broadcast.SAVED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started as a foreground service; "audio_cache" is the channel AudioCacheService creates.
		startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.evronor.thuglife.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.evronor.thuglife.extra.AUDIO_CACHE_FILENAME");
		String uri = intent.getStringExtra("com.evronor.thuglife.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) map = AudioCacheLoader.read(this, filename);
			if (map == null) map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.setPath(uri, intent.getStringExtra("com.evronor.thuglife.extra.PATH"));
			map.setCached(uri, true);
			map.setState(uri, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.evronor.thuglife.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
