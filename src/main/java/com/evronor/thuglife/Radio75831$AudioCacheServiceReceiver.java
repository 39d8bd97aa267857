/*
 * Holds a reference to the Radio75831 activity in its activity field; onReceive copies that
 * reference into a local variable.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75831$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio75831 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio75831 activity = this.activity;
	}
}
