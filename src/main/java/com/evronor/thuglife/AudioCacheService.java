package com.evronor.thuglife;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {

	private static final String STR_AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL = "audio_cache";
	private static final int DEFAULT_CACHE_SIZE = 1024;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * An empty string means no cache has been selected yet. setCurrentCache checks for this case.
	 */
	private String currentCacheName = "";
	private String savingFilename;
	private String loadingFilename;
	/**
	 * An empty string means no load is queued.
	 */
	private String queuedFilename = "";
	private long lastSavedTime;
	private long lastModifiedTime;
	private StatusListener statusListener;
	private Set<String> pendingDownloads;
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Starts the service in the foreground and displays the download indicator in notification
	 * @param notification a notification with details that need to be displayed
	 */
	private void startForegroundNotification(Notification notification) {
		// Every call counts one download. The same notification id is reused, so repeated calls
		// replace a single notification instead of stacking them.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Starts the AudioCacheUpdater in order to record a finished download in a cache that is not
	 * the current one
	 * @param cacheFilename the name of the cache where to record the download
	 * @param fileUri the key to record
	 * @param path the path to record
	 * @param originalIntent an intent that contains any optional parameters such as autoplay info
	 */
	private void broadcastSetDownloaded(String cacheFilename, String fileUri, String path, Intent originalIntent) {
		if (cacheFilename == null || cacheFilename.isEmpty()
				|| fileUri == null || fileUri.isEmpty()
				|| path == null || path.isEmpty()) return;
		Intent intent;
		intent = new Intent("com.evronor.thuglife.AudioCacheUpdater.action.SET_DOWNLOADED",
				null,
				getApplicationContext(),
				AudioCacheUpdater.class);
		if (originalIntent != null) {
			// The original extras are copied first, so the cache name, key and path put below
			// replace any same-named extras carried over from the downloader broadcast.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.evronor.thuglife.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		intent.putExtra("com.evronor.thuglife.extra.KEY", fileUri);
		intent.putExtra("com.evronor.thuglife.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * This registry is static, so it is shared by every instance of the service and outlives
	 * onDestroy. ConcurrentHashMap rejects null keys and values, which is why putCacheMap removes
	 * the entry when given a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Stores a cache map in a static registry under its filename, or removes the entry when the
	 * cache map is null.
	 * @param filename the key used to save the cache map
	 * @param cacheMap the cache map to save
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		// Null and empty names are ignored, so no entry is ever stored under an empty key.
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) return;
		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Gets a cache map that is still alive in the static collection of cached maps
	 * @param filename the name of the cache to be retrieved
	 * @return the cache map for the filename, if it lives in the static collection, null otherwise
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for a null or empty name, or before anything has been registered.
		return (filename == null || filename.length() <= 0 || cacheMaps == null)
				? null
				: cacheMaps.get(filename);
	}

	/**
	 * Saves a persistent marker that a cache was not found on disk. Such markers make merge
	 * requests for that cache get skipped.
	 * @param context a context to access the preferences
	 * @param filename the filename of the cache that has not been found
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		// Markers live in a private preferences file named after this class, keyed as "notfound_"
		// followed by the cache filename.
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
				Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) return;
		edit.putBoolean("notfound_" + filename, true);
		edit.apply();
	}

	/**
	 * Starts serializing the cache to the filename
	 * @param filename the file on disk where the serialized cache should be stored
	 * @param cacheMap the cache map whose data should be serialized
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null)
			return;
		// A second save of the same file is ignored while one is running. savingFilename is
		// cleared on the saver's SAVED, CANCELLED or ERROR broadcast.
		if (filename.equals(savingFilename))
			return;
		Intent intent;
		intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the filename before the saver is started; only the filename
		// travels in the intent.
		putCacheMap(filename, cacheMap);
		intent.putExtra("com.evronor.thuglife.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Switches a cache. If the cache is not loaded in the registry, it is initialized and loading starts.
	 * Otherwise the requested cache is simply restored from the registry.
	 * @param newCacheName the name of the cache to switch to
	 * @param putOldCache whether the previous cache should be merged into the restored one
	 */
	private void switchCache(String newCacheName, boolean putOldCache) {
		AudioCacheMap cache = getCacheMap(newCacheName);
		if (cache == null) {
			// A new map becomes current at once and is registered under the new name, so the
			// service stays usable while the loader runs.
			AudioCacheMap oldCache = cacheMap;
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
			cacheMap.statusListener = cacheStatusListener;
			if (putOldCache && oldCache != null) {
				cacheMap.merge(oldCache);
			}
			putCacheMap(newCacheName, cacheMap);
			startLoader(newCacheName);
		} else {
			cache.deleteListener = mapDeleteListener;
			cache.statusListener = cacheStatusListener;
			if (putOldCache && cacheMap != null && cache != cacheMap) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		currentCacheName = newCacheName;
	}

	/**
	 * Merges a loaded cache with the current cache, then deletes its file and its registry entry
	 * @param mergeFilename the filename of the cache to merge with the current cache
	 * @return true if the cache was found in the registry and merged, false otherwise
	 */
	private boolean mergeAndDelete(String mergeFilename) {
		// Merging the current cache into itself is refused, because the steps below would delete
		// the current cache's file and registry entry.
		if (mergeFilename == null || mergeFilename.length() <= 0 || mergeFilename.equals(currentCacheName))
			return false;
		AudioCacheMap cache = getCacheMap(mergeFilename);
		if (cache == null)
			return false;
		if (cache != null) {
			cache.deleteListener = mapDeleteListener;
			cache.statusListener = cacheStatusListener;
			// The loaded map absorbs the current one and then replaces it as the current map. The
			// check skips merging a map into itself.
			if (cache != cacheMap && cacheMap != null) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
			// The merged map is registered under the current name before the merged file's entry
			// is removed below. For a moment the same object sits under both keys; afterwards it
			// is reachable only as the current cache.
			putCacheMap(currentCacheName, cacheMap);
		}
		File dbFile = getFileStreamPath(mergeFilename);
		String dbFilePath = dbFile.getAbsolutePath();
		if (dbFile.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean result) {
				}
			}).execute(dbFilePath);
		}
		// Recording the merged file as not found makes later requestMerge calls for it return
		// early. This class only ever sets the marker to true.
		markNotFound(this, mergeFilename);
		if (mergeFilename != null && mergeFilename.length() > 0) {
			if (cacheMaps != null) {
				cacheMaps.remove(mergeFilename);
			}
		}
		return true;
	}

	/**
	 * Saves the current cache if it has been modified since the last save
	 */
	private void saveIfChanged() {
		boolean needsSave = needsSave();
		long now = System.currentTimeMillis();
		if (needsSave) {
			saveCache(currentCacheName);
		}
	}

	/**
	 * Sets the media file from a URI to a local file path in the current cache.
	 * If that file is not in the cache yet, a file download is started
	 * @param mediaUri the URI of the remote media file to download
	 * @param overwrite if true, the download is started even if the cache already has the media
	 * @param autoplay whether the downloaded media should be played once the download finishes
	 * @param autoplayIntent an PendingIntent to activate when the download finishes
	 * @return true if a local cached file exists or a download is in progress, false otherwise
	 */
	@Override
	public final boolean download(String mediaUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already being downloaded returns true without starting a second download.
		if (isPending(mediaUri)) {
			// download already in progress
			return true;
		}
		if (cacheMap == null) {
			return false;
		}
		if (mediaUri == null || mediaUri.length() <= 0) {
			return false;
		}
		// With overwrite set, the existing entry is ignored and the file is fetched again.
		if (!overwrite && cacheMap.hasCache(mediaUri)) {
			String cachedPath = cacheMap.getCachedPath(mediaUri);
			// An entry whose file has disappeared from disk falls through and is downloaded again.
			if (new File(cachedPath).exists()) {
				cacheMap.setState(mediaUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(mediaUri, cachedPath);
				return true;
			}
		}
		if (!CachePolicy.isAvailable()) {
			return false;
		}
		cacheMap.setState(mediaUri, CacheItem.CacheState.QUEUED);
		// The cache directory is created before the downloader is told to write into it.
		File newFile = new File(cacheMap.getDirectory());
		newFile.mkdirs();
		String tempPath = cacheMap.createPath(mediaUri);
		// The local path is assigned before the intent is built, so TO_PATH below reads the newly
		// created path.
		cacheMap.setPath(mediaUri, tempPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", mediaUri);
		intent.putExtra("com.evronor.thuglife.extra.TO_PATH", cacheMap.getCachedPath(mediaUri));
		intent.putExtra("com.evronor.thuglife.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.evronor.thuglife.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		intent.putExtra("com.evronor.thuglife.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.evronor.thuglife.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.evronor.thuglife.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		startForegroundNotification(notification);
		startService(intent);
		addPending(mediaUri);
		return true;
	}

	/**
	 * Starts a no-overwrite download of a media file
	 * @param mediaUri the URI of the file to download
	 * @return true if a local cached file exists or a download is in progress, false otherwise
	 */
	@Override
	public final boolean download(String mediaUri) {
		return download(mediaUri, false, false, null);
	}

	/**
	 * Returns whether a download of a specific uri is tracked as pending
	 * @param uri the URI whose status is being checked
	 * @return true if a download is in progress, false otherwise
	 */
	final boolean isPending(String uri) {
		// A null set means nothing is pending. removePending drops the set once it becomes empty.
		return !(pendingDownloads == null || uri == null) && pendingDownloads.contains(uri);
	}

	/**
	 * Marks the download of the uri as pending
	 * @param uri the URI of the remote file
	 */
	private void addPending(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Marks the download of the uri as done
	 * @param uri the URI of the remote file
	 */
	private void removePending(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent bc) {
			String action = bc.getAction();
			String cacheName;
			cacheName = bc.getStringExtra("com.evronor.thuglife.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = cacheName != null && cacheName.equals(currentCacheName);
			if ("com.evronor.thuglife.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri;
				uri = bc.getStringExtra("com.evronor.thuglife.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				// Events for another cache are acted on only when the URI is cached in the current
				// map as well.
				if (!isCurrent && !cacheMap.isCached(uri))
					return;
				String path = bc.getStringExtra("com.evronor.thuglife.extra.TO_PATH");
				cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
				addPending(uri);
				broadcastDownloading(uri, path);
			}
			if ("com.evronor.thuglife.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri, path;
				uri = bc.getStringExtra("com.evronor.thuglife.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				// A download made for another cache is still recorded here when the current map
				// has that URI cached. It is also forwarded to that cache below.
				if (isCurrent || cacheMap.isCached(uri)) {
					path = bc.getStringExtra("com.evronor.thuglife.extra.TO_PATH");
					cacheMap.setCached(uri, true);
					cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
					if (bc.getBooleanExtra("com.evronor.thuglife.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = bc.getParcelableExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Computed before removePending, because removePending drops the URI from
					// pendingDownloads and isPending would then return false.
					boolean isCallable = isCurrent || isPending(uri);
					removePending(uri);
					broadcastDownloaded(uri, path);
					// Only downloads that count toward the foreground counter call
					// onDownloadFinished. This keeps activeDownloads from being decremented for
					// downloads started elsewhere.
					if (isCallable) {
						onDownloadFinished();
					}
				}
				// a download made for another cache is recorded in that cache by the updater
				if (!isCurrent) {
					path = bc.getStringExtra("com.evronor.thuglife.extra.TO_PATH");
					broadcastSetDownloaded(cacheName, uri, path, bc);
				}
				return;
			}
			if ("com.evronor.thuglife.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri;
				uri = bc.getStringExtra("com.evronor.thuglife.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!isCurrent && !cacheMap.isCached(uri))
					return;
				long progress;
				progress = bc.getLongExtra("com.evronor.thuglife.extra.PROGRESS_BYTES", 0);
				long total;
				total = bc.getLongExtra("com.evronor.thuglife.extra.TOTAL_BYTES", 0);
				String tempFile;
				tempFile = bc.getStringExtra("com.evronor.thuglife.extra.TO_PATH");
				// The notification shows only the last path segment of the temporary file, for
				// example "b.mp3" for "/data/x/b.mp3".
				String subTitle = tempFile != null ? fileNameOf(tempFile) : "";
				// The casts to int keep exact byte counts only up to 2,147,483,647. A missing
				// TOTAL_BYTES extra gives setProgress(0, 0, false).
				Notification notification = getNotificationBuilder()
						.setContentText(subTitle)
						.setProgress((int) total, (int) progress, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}
			if ("com.evronor.thuglife.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri;
				uri = bc.getStringExtra("com.evronor.thuglife.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!isCurrent && !cacheMap.isCached(uri))
					return;
				cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
				boolean isCallable = isCurrent || isPending(uri);
				if (isCallable) {
					removePending(uri);
					onDownloadFinished();
				}
				return;
			}
			if ("com.evronor.thuglife.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri;
				uri = bc.getStringExtra("com.evronor.thuglife.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!isCurrent && !cacheMap.isCached(uri))
					return;
				cacheMap.setState(uri, CacheItem.CacheState.ERROR);
				String error = bc.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					broadcastError(uri, error);
				} else {
					broadcastGenericError();
				}
				boolean isCallable = isCurrent || isPending(uri);
				if (isCallable) {
					removePending(uri);
					onDownloadFinished();
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent bc) {
			String action = bc.getAction();
			String filename;
			if ("com.evronor.thuglife.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = bc.getStringExtra("com.evronor.thuglife.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					// A queued load is started only after the running save has ended, whichever
					// way it ended.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			if ("com.evronor.thuglife.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = bc.getStringExtra("com.evronor.thuglife.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			if ("com.evronor.thuglife.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = bc.getStringExtra("com.evronor.thuglife.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastGenericError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent bc) {
			String action = bc.getAction();
			String filename;
			if ("com.evronor.thuglife.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = bc.getStringExtra("com.evronor.thuglife.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
					return;
				// Merge loads do not touch loadingFilename. They run alongside any ordinary load.
				if (bc.getBooleanExtra("com.evronor.thuglife.extra.MERGE_AND_DELETE", false)) {
					boolean merged = mergeAndDelete(filename);
					if (merged) {
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// A load result is applied only if its cache is still the current one. Results
					// for caches switched away from in the meantime are ignored, and
					// loadingFilename stays set.
					if (filename.equals(currentCacheName)) {
						// Passing true merges the map that was filled while loading into the map
						// held in the registry. No merge happens when the registry already holds
						// the current map object itself.
						switchCache(filename, true);
						if (filename.equals(queuedFilename))
							queuedFilename = "";
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.evronor.thuglife.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = bc.getStringExtra("com.evronor.thuglife.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.evronor.thuglife.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = bc.getStringExtra("com.evronor.thuglife.extra.FILENAME");
				// A merge source that is missing on disk is marked so that later merge requests
				// for it are skipped.
				if (bc.getBooleanExtra("com.evronor.thuglife.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastGenericError();
					loadingFilename = "";
				}
				return;
			}
			if ("com.evronor.thuglife.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = bc.getStringExtra("com.evronor.thuglife.extra.FILENAME");
				// A failed merge load is dropped without a marker, so the same file can be
				// requested again.
				if (bc.getBooleanExtra("com.evronor.thuglife.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastGenericError();
					loadingFilename = "";
				}
				return;
			}
		}
	}

	/**
	 * Starts a loader in order to load data for a cache
	 * @param filename the filename to load
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		if (filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evronor.thuglife.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/**
	 * Saves the current cache metadata to a file on disk
	 * @param filename the name of the file to save the metadata to
	 */
	private void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	private void onDownloadFinished() {
		activeDownloads--;
		// The foreground notification stays until every counted download has ended. The count is
		// clamped at zero so that extra finish events cannot push it negative. Ending the last
		// download also triggers a save if anything changed.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Extracts just the name of a file from a URI or path. If the path does not have a / or \,
	 * the whole path gets returned
	 * @param uri the URI or path whose file name is to be extracted
	 * @return the file name if it could be extracted, an empty string if the file path is null
	 * or the file path if a filename could not be extracted
	 */
	static String fileNameOf(String uri) {
		if (uri == null) return "";
		// A forward slash takes precedence over a backslash. For example, "a/b/c.mp3" gives
		// "c.mp3", "C:\x\y.ogg" gives "y.ogg", "a\b/c" gives "c", "a/b\c" gives "b\c", "abc" gives
		// "abc", and "dir/" gives "".
		int slash = uri.lastIndexOf('/');
		if (slash < 0) {
			slash = uri.lastIndexOf('\\');
		}
		if (slash >= 0)
			uri = uri.substring(slash + 1);
		return uri;
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action;
			action = intent.getAction();
			if ("com.evronor.thuglife.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.evronor.thuglife.extra.KEY");
				if (uri == null || uri.length() <= 0)
					return;
				String path = intent.getStringExtra("com.evronor.thuglife.extra.PATH");
				if (intent.getBooleanExtra("com.evronor.thuglife.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// Autoplay fires and DOWNLOADED is broadcast in either case. Only URIs tracked as
				// pending count down the foreground counter.
				if (isPending(uri)) {
					removePending(uri);
					broadcastDownloaded(uri, path);
					onDownloadFinished();
				} else {
					broadcastDownloaded(uri, path);
				}
				return;
			}
			if ("com.evronor.thuglife.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.evronor.thuglife.extra.KEY");
				if (uri == null || uri.length() <= 0)
					return;
				// Cancel and error results from the updater matter only for downloads this service
				// tracks as pending.
				if (!isPending(uri)) return;
				removePending(uri);
				onDownloadFinished();
				return;
			}
			if ("com.evronor.thuglife.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.evronor.thuglife.extra.KEY");
				if (uri == null || uri.length() <= 0)
					return;
				if (!isPending(uri)) return;
				removePending(uri);
				onDownloadFinished();
				return;
			}
		}
	}

	/**
	 * Default size of a cache map
	 * @return the default size
	 */
	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Sets the cached marker of a file in the current cache map
	 * @param uri the URI of the file whose status is being set
	 * @param permanent the marker value
	 */
	@Override
	public final void setCached(String uri, boolean permanent) {
		if (cacheMap != null) cacheMap.setCached(uri, permanent);
	}

	/**
	 * Sets the progress of an item in the cached file map
	 * @param uri the URI of the item whose progress is being marked
	 * @param percent current progress
	 */
	@Override
	public final void setProgress(String uri, int percent) {
		if (cacheMap != null) cacheMap.setProgress(uri, percent);
	}

	/**
	 * Sets the state of an item in the cached file map
	 * @param uri the URI of the item whose state is being set
	 * @param state the new state
	 */
	@Override
	public final void setState(String uri, CacheItem.CacheState state) {
		if (cacheMap != null) cacheMap.setState(uri, state);
	}

	/**
	 * Sets the progress and state of an item in the cached file map
	 * @param uri the URI of the item whose state is being set
	 * @param percent current progress
	 * @param state the new state
	 */
	@Override
	public final void setProgressAndState(String uri, int percent, CacheItem.CacheState state) {
		if (cacheMap != null) cacheMap.setProgressAndState(uri, percent, state);
	}

	/**
	 * Request to merge a secondary cache file into the current cache and delete the secondary file
	 * after the merge is complete.
	 * Caches previously marked as not found are skipped.
	 * @param secondaryCacheFilename file whose contents must be merged with the contents of the current cache
	 */
	@Override
	public final void requestMerge(String secondaryCacheFilename) {
		boolean notFound = false;
		if (secondaryCacheFilename.length() > 0) {
			if (secondaryCacheFilename.length() > 0)  {
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
						Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + secondaryCacheFilename, false);
				}
			}
		}
		// The request is skipped for an empty name, for a name marked not found, and for the
		// current cache. Only the loader is started here; the merge happens when its LOADED
		// broadcast arrives with MERGE_AND_DELETE set.
		if (secondaryCacheFilename.length() <= 0 || notFound || secondaryCacheFilename.equals(currentCacheName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evronor.thuglife.extra.FILENAME", secondaryCacheFilename);
		intent.putExtra("com.evronor.thuglife.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Makes another cache the current one. The previous cache is kept in the registry and saved.
	 * @param filename the name of the cache to switch to
	 */
	public final void setCurrentCache(String filename) {
		if (filename.length() <= 0)
			return;
		if (cacheMap != null) {
			if (filename.equals(currentCacheName))
				return;
			if (currentCacheName == null || currentCacheName.length() <= 0) {
				// When no cache name was set yet, the current map's entries are merged into the
				// target cache instead of being saved under an empty name.
				switchCache(filename, true);
				return;
			}
			// The outgoing cache is registered and saved before switching, and it is not merged
			// into the new one. With no current map, nothing is saved.
			putCacheMap(currentCacheName, cacheMap);
			saveCache(currentCacheName);
		}
		switchCache(filename, false);
	}

	/**
	 * Listener attached to the cache map; broadcasts state changes and forwards them to the
	 * external status listener
	 */
	private StatusListener cacheStatusListener = new StatusListener() {

		/**
		 * Broadcasts an intent describing the file metadata so that application components can react
		 * @param uri the URI of the file to notify on
		 * @param status the state to notify with
		 */
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState status) {
			// Every status change marks the cache as modified, so the next saveIfChanged or
			// ONLY_IF_CHANGED save writes it.
			lastModifiedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(STR_AC_ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name string, not as the enum value.
			intent.putExtra("com.evronor.thuglife.extra.STATUS", status.name());
			intent.putExtra("com.evronor.thuglife.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) statusListener.onStatusChanged(uri, status);
		}
	};

	/** @return the directory of the current cache */
	@Override
	public final String getCacheDirectory() {
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}

	/**
	 * Returns whether the service has local cache for a file URI
	 * @param uri the URI of the file to check
	 * @return true if the file is cached, false otherwise
	 */
	@Override
	public final boolean hasCache(String uri) {
		return cacheMap != null && cacheMap.hasCache(uri);
	}

	/**
	 * Returns the metadata for a file URL
	 * @param uri the URL of the file whose metadata is being queried
	 * @return the item from the current cache map, or a default item if there is no cache map
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return (cacheMap != null)
				? cacheMap.getItem(uri)
				: CacheItem.empty();
	}

	/**
	 * Returns the cached marker of a file in the current cache map
	 * @param uri the URI of the file to check for marker
	 * @return the marker
	 */
	@Override
	public final boolean isCached(String uri) {
		return cacheMap != null && cacheMap.isCached(uri);
	}

	/**
	 * Gets the local file path of a file.
	 * Should be called after hasCache(url) returns true.
	 * @param uri the URI of the item whose path is being queried
	 * @return the local path of the item, or an empty string if there is no cache map
	 */
	@Override
	public final String getCachedPath(String uri) {
		return (cacheMap != null) ? cacheMap.getCachedPath(uri) : "";
	}

	/**
	 * Gets the temporary local file path of a file
	 * @param uri the URI of the file whose temporary path is being queried
	 * @return the temporary local file path; this is not guaranteed to exist locally
	 */
	@Override
	public final String getTempPath(String uri) {
		return (cacheMap != null) ? cacheMap.getTempPath(uri) : "";
	}

	/**
	 * Delete an item from the cache; the cached status will be removed and the file
	 * marked as ready
	 * @param uri the file to delete
	 * @return true if the delete request was successfully started, false otherwise
	 */
	@Override
	public final boolean delete(final String uri) {
		// The method returns true once a delete is under way, even when the entry has no path and
		// nothing is removed. With a file present, the state changes and broadcast happen later in
		// the callback.
		if (cacheMap == null || uri == null || uri.length() <= 0 || !CachePolicy.isAvailable() || !cacheMap.hasCache(uri)) return false;
		final String path = cacheMap.getCachedPath(uri);
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							cacheMap.setCached(uri, false);
							cacheMap.setState(uri, CacheItem.CacheState.READY);
							broadcastDeleted(uri, path);
						} else {
							broadcastError(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// With the file already gone, the entry is reset without a DELETED broadcast.
				cacheMap.setCached(uri, false);
				cacheMap.setState(uri, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/** Cancels the download of an item */
	@Override
	public final void cancelDownload(String uri) {
		if (cacheMap == null
				|| uri == null
				|| uri.length() <= 0)
			return;
		CacheItem.CacheState state = cacheMap.getState(uri);
		// Only queued or running downloads can be cancelled; a cancel request in any other state
		// does nothing. The request names the current cache.
		if (state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING)
			return;
		Intent intent;
		intent = new Intent("com.evronor.thuglife.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", uri);
		intent.putExtra("com.evronor.thuglife.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.evronor.thuglife.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		startService(intent);
	}

	/**
	 * Lazily creates the notification builder
	 * @return the notification builder used to create the download progress notification
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// setOnlyAlertOnce keeps the frequent progress updates sent with the same id from
			// alerting again.
			notificationBuilder = new NotificationCompat
					.Builder(getApplicationContext(), STR_AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(AudioCacheService.this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. On older versions the channel id given to
		// the builder is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel;
			channel = new NotificationChannel(
					STR_AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The sentinel instance is replaced with a real map, so the code below can attach
		// listeners to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.STR_NULL_INSTANCE) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
		}
		cacheMap.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.evronor.thuglife.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evronor.thuglife.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evronor.thuglife.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evronor.thuglife.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evronor.thuglife.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.evronor.thuglife.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evronor.thuglife.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evronor.thuglife.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Saves and loads that were in flight before registration are no longer tracked.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.evronor.thuglife.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evronor.thuglife.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evronor.thuglife.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evronor.thuglife.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.evronor.thuglife.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evronor.thuglife.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evronor.thuglife.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFilename is cleared before the saveIfChanged call below, because startSave
			// skips a filename equal to it. This save's result broadcast is not received, since
			// the saver receiver was unregistered just above.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Broadcasts the cached file is deleted to the service's client components
	 * @param uri the file's URI
	 * @param path the local path of the deleted file
	 */
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", uri);
		intent.putExtra("com.evronor.thuglife.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the cached file is already present to the service's client components
	 * @param uri the file's request URI
	 * @param path the local path to the cached file
	 */
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", uri);
		intent.putExtra("com.evronor.thuglife.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a file has been downloaded to the service's client components
	 * @param uri the file's request URI
	 * @param path the local path to the downloaded file
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", uri);
		intent.putExtra("com.evronor.thuglife.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns whether the current cached files need to be saved
	 * @return true if the cache map has been changed since the last save, false otherwise
	 */
	private boolean needsSave() {
		// Both times start at zero, so nothing counts as changed until a status change, load or
		// merge updates lastModifiedTime.
		return (lastModifiedTime > lastSavedTime);
	}

	/**
	 * Broadcasts a generic error to the service's client components
	 */
	final void broadcastGenericError() {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports an error about a file to the service's client components
	 * @param file the file the error is about
	 * @param msg the error message to send
	 */
	final void broadcastError(String file, String msg) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.evronor.thuglife.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts progress regarding the download of a file
	 * @param uri the file's request URI
	 * @param path the local path of the file that's being downloaded
	 */
	private void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FROM_URI", uri);
		intent.putExtra("com.evronor.thuglife.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a cancellation notification about a file
	 * @param filename the filename of the cache marked as cancelled
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a loaded notification to allow wrapping components to refresh their UI
	 * @param filename the cache that has been loaded
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a cache has been saved to disk
	 * @param filename the cache saved to disk
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.thuglife.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.thuglife.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String filename;
		if (action.equals("com.evronor.thuglife.AudioCache.action.START")) {
			// Starting the service with this action only brings it up; no work is done. Every
			// action here returns START_NOT_STICKY, so the system does not restart the service
			// after it is killed.
			return START_NOT_STICKY;
		}
		if (action.equals("com.evronor.thuglife.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.evronor.thuglife.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// An empty filename falls back to the current cache name. It stays empty when
				// there is no current cache, and startSave then does nothing.
				if (currentCacheName != null && currentCacheName.length() > 0) {
					filename = currentCacheName;
				}
			}
			boolean onlyIfChanged;
			onlyIfChanged = intent.getBooleanExtra("com.evronor.thuglife.extra.ONLY_IF_CHANGED", false);
			boolean needsSave = needsSave();
			// Without ONLY_IF_CHANGED the save always starts.
			if (!onlyIfChanged || needsSave) {
				saveCache(filename);
			}
			return START_NOT_STICKY;
		}
		if (action.equals("com.evronor.thuglife.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.evronor.thuglife.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentCacheName != null && currentCacheName.length() > 0) {
					filename = currentCacheName;
				}
			}
			startLoader(filename);
			return START_NOT_STICKY;
		}
		if (action.equals("com.evronor.thuglife.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.evronor.thuglife.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.evronor.thuglife.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.evronor.thuglife.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evronor.thuglife.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.evronor.thuglife.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}
		if (action.equals("com.evronor.thuglife.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.evronor.thuglife.extra.FROM_URI");
			delete(from);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public void onDeleted(String uri, String filePath, boolean result) {
			if (result) {
				broadcastDeleted(uri, filePath);
			} else {
				broadcastError(uri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Field initializers run in textual order. mapDeleteListener and cacheStatusListener are
	 * declared above this line, so the listener passed here is already set.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);

	public static final String STR_AC_ACTION_STATUS_CHANGE = "com.evronor.thuglife.AudioCache.broadcast.STATUS_CHANGE";
}
