/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for Radio75831, which registers
 * it in onStart and unregisters it in onStop; onReceive only tests the action against those two
 * names.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75831$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio75831 activity;

	public Radio75831$SetRingtoneReceiver(Radio75831 activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action))
			;
		else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action))
			;
	}
}
