/*
 * Drives AudioCacheService under Robolectric against a local StationServer. Each test starts the
 * service with the START action and sends further actions through onStartCommand. The service in
 * turn starts helper IntentServices (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater), which the test builds and runs itself, one by one, in the order they were
 * started. After each step the main looper is idled so the local broadcasts reach the receiver.
 * The test then checks item state, files on disk and the last broadcast.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String INDEX = "audio_cache.dat";
	/**
	 * A second index name, for tests that switch the current cache.
	 */
	private static final String OTHER = "Radio204988_cache.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in arrival order; last() reads the newest.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private StationServer server;
	private String hustle;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 asks for a free port, which getPort then reports.
		server = new StationServer(0).start();
		hustle = "http://localhost:" + server.getPort() + "/files/hustle.mp3";
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction("com.evronor.thuglife.AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: no receiver of it may stay behind.
		for (ServiceController<AudioCacheService> service : started) service.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
		// putCacheMap is static, so the maps stored under both names are cleared to keep one
		// test's cache out of the next.
		AudioCacheService.putCacheMap(INDEX, null);
		AudioCacheService.putCacheMap(OTHER, null);
	}

	@Test
	public void downloadLandsTheFileInTheCache() {
		AudioCacheService cache = start();
		download(cache, hustle);

		CacheItem item = cache.getItem(hustle);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		File file = new File(cache.getCachedPath(hustle));
		assertTrue(file.getParent().equals(cache.getCacheDirectory()) && file.length() > 0);
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.DOWNLOADED", last().getAction());
		assertEquals(file.getPath(), last().getStringExtra("com.evronor.thuglife.extra.TO_PATH"));

		// the first cache named afterwards keeps what was downloaded before
		cache.setCurrentCache(INDEX);
		// The switch queues an AudioCacheLoader, which must run before isCached is asked.
		handleStarted(AudioCacheLoader.class);
		assertTrue(cache.isCached(hustle));
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		// Any AsyncTask this test starts runs its background part at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService cache = start();
		download(cache, hustle);
		File file = new File(cache.getCachedPath(hustle));

		cache.onStartCommand(action("DELETE").putExtra("com.evronor.thuglife.extra.FROM_URI", hustle), 0, 2);
		idle();

		// After the delete the entry stays known, back in READY; only its file and cached flag are
		// gone.
		assertFalse(file.exists());
		assertFalse(cache.isCached(hustle));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(hustle).state);
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.DELETED", last().getAction());
	}

	@Test
	public void cancelledDownloadLeavesNoFile() {
		AudioCacheService cache = start();
		cache.download(hustle);
		// The download's intent is taken from the queue before cancelling, so the cancel reaches
		// FileDownloader first and the download is handled only afterwards.
		Intent download = shadowOf(app).getNextStartedService();
		cache.cancelDownload(hustle);
		// The service that cancelDownload started is built as a FileDownloader and given its start
		// command before the earlier download intent is handled.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		downloader.onHandleIntent(download);
		idle();

		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(hustle).state);
		assertFalse(new File(cache.getCachedPath(hustle)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void indexIsSavedAndLoadedAgain() {
		AudioCacheService cache = start();
		download(cache, hustle);
		String path = cache.getCachedPath(hustle);
		cache.onStartCommand(action("SAVE_CACHE").putExtra("com.evronor.thuglife.extra.FILENAME", INDEX), 0, 2);
		handleStarted(AudioCacheSaver.class);
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.SAVED", last().getAction());
		// Destroying the first service and clearing the map stored under INDEX leaves only the
		// saved file to load from.
		started.get(0).destroy();
		AudioCacheService.putCacheMap(INDEX, null);

		AudioCacheService again = start();
		assertFalse(again.isCached(hustle));
		again.setCurrentCache(INDEX);
		handleStarted(AudioCacheLoader.class);
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.LOADED", last().getAction());
		assertTrue(again.isCached(hustle));
		assertEquals(path, again.getCachedPath(hustle));

		// A download of an already cached file answers ALREADY_IN_CACHE and starts no service and
		// no foreground notification.
		again.onStartCommand(action("DOWNLOAD").putExtra("com.evronor.thuglife.extra.FROM_URI", hustle), 0, 1);
		idle();
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.ALREADY_IN_CACHE", last().getAction());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(again).getLastForegroundNotification());
	}

	@Test
	public void downloadEndingAfterACacheSwitchIsRecordedInItsOwnCache() throws Exception {
		AudioCacheService cache = start();
		cache.setCurrentCache(INDEX);
		handleStarted(AudioCacheLoader.class);
		cache.download(hustle);
		Intent download = shadowOf(app).getNextStartedService();
		// Switching while the download is still queued starts a saver and then a loader, which are
		// run here in that order.
		cache.setCurrentCache(OTHER);
		handleStarted(AudioCacheSaver.class);
		handleStarted(AudioCacheLoader.class);
		Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
		idle();
		// The finished download is recorded through an AudioCacheUpdater, in INDEX on disk rather
		// than in the now current map.
		handleStarted(AudioCacheUpdater.class);

		assertFalse(cache.isCached(hustle));
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.DOWNLOADED", last().getAction());
		AudioCacheMap saved = AudioCacheLoader.read(app, INDEX);
		assertTrue(saved.isCached(hustle) && new File(saved.getCachedPath(hustle)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void failedDownloadsSaySo() {
		AudioCacheService cache = start();
		String missing = "http://localhost:" + server.getPort() + "/files/unknown.mp3";
		download(cache, missing);
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.ERROR", last().getAction());
		assertTrue(last().getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(missing, last().getStringExtra("com.evronor.thuglife.extra.FILE"));
		assertFalse(new File(cache.getCachedPath(missing)).exists());

		// With the server stopped, the connection itself fails, which ends in the same ERROR state
		// as a 404.
		server.stop();
		download(cache, hustle);
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(hustle).state);
		assertEquals("com.evronor.thuglife.AudioCache.broadcast.ERROR", last().getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	private AudioCacheService start() {
		// Controllers are kept so tearDown can destroy every service started.
		started.add(Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1));
		return started.get(started.size() - 1).get();
	}

	/** Asks for a download as the screens do and runs the FileDownloader it starts. */
	private void download(AudioCacheService cache, String uri) {
		cache.onStartCommand(action("DOWNLOAD").putExtra("com.evronor.thuglife.extra.FROM_URI", uri), 0, 1);
		handleStarted(FileDownloader.class);
	}

	/** Runs the next service AudioCacheService started, which must be of the given class. */
	private void handleStarted(Class<? extends IntentService> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Checking the class makes any change in the order of started services fail here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		IntentService service = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is protected in IntentService, so it is reached through each subclass's
		// type. Calling it directly runs the work on the test thread.
		if (type == FileDownloader.class) ((FileDownloader) service).onHandleIntent(intent);
		if (type == AudioCacheLoader.class) ((AudioCacheLoader) service).onHandleIntent(intent);
		if (type == AudioCacheSaver.class) ((AudioCacheSaver) service).onHandleIntent(intent);
		if (type == AudioCacheUpdater.class) ((AudioCacheUpdater) service).onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so the receiver sees a broadcast
		// only after idling.
		idle();
	}

	private Intent action(String name) {
		return new Intent("com.evronor.thuglife.AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static void idle() {
		// Runs every task queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
