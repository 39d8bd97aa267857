/*
 * Broadcast receiver that keeps a Radio75837 reference; onReceive only copies that reference into
 * a local and acts on nothing.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75837$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio75837 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio75837 radio = this.radio;
    }
}
