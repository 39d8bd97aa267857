/*
 * Declares a receiver for audio cache broadcasts; onReceive ignores every broadcast it is given.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75836$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio75836 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here
    }
}
