/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1
 * (Toast.LENGTH_LONG).
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class Radio204994$18 implements Runnable {
    final Radio204994 radio;

    Radio204994$18(Radio204994 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
