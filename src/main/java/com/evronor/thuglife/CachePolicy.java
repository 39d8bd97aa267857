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
}
