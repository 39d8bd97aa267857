package com.evronor.thuglife;

import android.widget.Toast;

/** Tells the user that the track info could not be fetched. */
final class Radio204991$18 implements Runnable {
    final Radio204991 this$0;

    Radio204991$18(Radio204991 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the paths that show dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
