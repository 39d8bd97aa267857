/*
 * Receives broadcasts for the radio activity, which it reaches through the package-visible radio
 * field read on each delivery.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for updates from the AudioCacheService.
 */
public class Radio75838$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio75838 radio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		Radio75838 outer = radio;
    }
}
