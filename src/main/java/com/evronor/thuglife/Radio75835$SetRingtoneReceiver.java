/*
 * Registered by Radio75835 for the RINGTONE_SET and ERROR results of SetRingtoneService. onReceive
 * compares the action with both names but changes no state and shows nothing.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the SetRingtoneService.
 */
public class Radio75835$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio75835 activity;

	public Radio75835$SetRingtoneReceiver(Radio75835 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.evronor.thuglife.SetRingtoneService.ERROR".equals(action);
		}
	}
}
