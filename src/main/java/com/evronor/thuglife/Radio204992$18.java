/*
 * Runnable that closes dialog 3 and tells the user, through a toast, that track info could not be
 * obtained.
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class Radio204992$18 implements Runnable
{
    final /* synthetic */ Radio204992 this$0;
    
    Radio204992$18(final Radio204992 paramRadio204992) {
        this.this$0 = paramRadio204992;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
