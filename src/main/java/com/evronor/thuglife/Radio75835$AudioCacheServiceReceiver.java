/*
 * Handles AudioCacheService broadcasts by calling Radio75835.access$4400, which returns a constant
 * false that is discarded.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the AudioCacheService.
 */
public class Radio75835$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio75835 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio75835.access$4400();
	}
}
