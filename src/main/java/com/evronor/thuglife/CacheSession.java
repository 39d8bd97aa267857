package com.evronor.thuglife;

import android.app.PendingIntent;

/**
 * What a client can ask of the audio cache (implemented by AudioCacheService): downloads of track
 * files to local storage, their state and their local paths.
 */
public interface CacheSession {

	boolean download(String mediaUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String mediaUri);

	void setCached(String uri, boolean permanent);

	void setProgress(String uri, int percent);

	void setState(String uri, CacheItem.CacheState state);

	void setProgressAndState(String uri, int percent, CacheItem.CacheState state);

	void requestMerge(String secondaryCacheFilename);

	String getCacheDirectory();

	boolean hasCache(String uri);

	CacheItem getItem(String uri);

	boolean isCached(String uri);

	String getCachedPath(String uri);

	String getTempPath(String uri);

	boolean delete(String uri);

	void cancelDownload(String uri);
}
