/*
 * Receives the success and error broadcasts of SetRingtoneService, which Radio75838 registers it
 * for in onStart, and keeps the activity passed at construction in radio.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for results from the SetRingtoneService.
 */
public class Radio75838$SetRingtoneReceiver extends BroadcastReceiver {
    
	final Radio75838 radio;
	
	public Radio75838$SetRingtoneReceiver(Radio75838 outer) {
		radio = outer;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
        final String action = intent.getAction();
        
        if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
						    
        } else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action)) {

        }
	}
}
