/*
 * Broadcast receiver for SetRingtoneService's RINGTONE_SET and ERROR broadcasts on behalf of
 * Radio75837; onReceive tells the two actions apart and takes no action for either.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75837$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Activity reference given by onStart when it registers this receiver.
     */
    final Radio75837 radio;

    public Radio75837$SetRingtoneReceiver(Radio75837 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.evronor.thuglife.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.evronor.thuglife.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
