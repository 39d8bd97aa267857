/*
 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService after Radio75833.onStart
 * registers it; onReceive compares the action with both names and changes no state for either.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75833$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio75833 activity;

    public Radio75833$SetRingtoneReceiver(Radio75833 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
            if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
