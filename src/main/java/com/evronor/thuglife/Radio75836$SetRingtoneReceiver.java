/*
 * Declares a receiver for the ringtone service's success and error broadcasts. onReceive tells the
 * two actions apart but does nothing for either.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75836$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Owning activity, kept for the receiver's lifetime but not read by onReceive.
     */
    final Radio75836 activity;

    public Radio75836$SetRingtoneReceiver(Radio75836 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Both results are received but need no handling here
        if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
