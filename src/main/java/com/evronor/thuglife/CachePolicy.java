package com.evronor.thuglife;

import android.os.Environment;

/**
 * Whether the audio cache can be used.
 */
public class CachePolicy {

	/** @return true when the storage that holds the cache directory is mounted and writable */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** @return true when downloaded tracks may be kept and played from the cache now */
	public static boolean isCacheAllowed() {
		return isAvailable();
	}

	/** @return true when queued downloads may go on by themselves */
	public static boolean isAutoDownloadEnabled() {
		return isAvailable();
	}
}
