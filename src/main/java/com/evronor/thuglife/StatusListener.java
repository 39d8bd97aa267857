package com.evronor.thuglife;

/**
 * Told when the state of an entry of an AudioCacheMap changes.
 */
public interface StatusListener {

	void onStatusChanged(String uri, CacheItem.CacheState status);
}
