/*
 * Declares a BroadcastReceiver with a package-visible Radio75833 field and an onReceive whose
 * empty body leaves every delivered intent without effect.
 */
package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio75833$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio75833 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
}
