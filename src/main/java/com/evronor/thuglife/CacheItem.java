package com.evronor.thuglife;

/**
 * An entry of the audio cache (AudioCacheMap): the state of a track's download or playback, the
 * file that holds it and whether that file is kept as the track's cached copy.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
	}

	public CacheState state = CacheState.NONE;
	/** Name of the local file in the cache directory; empty while none is assigned. */
	public String fileName = "";
	/** Whether the local file is kept as the track's cached copy. */
	public boolean cached;
	/** Download progress in percent. */
	public int progress;

	/** @return an entry for a track the cache knows nothing about */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
