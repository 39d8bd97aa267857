/*
 * Removes dialog 3 and shows unable_to_get_track_info as a toast with duration 1, which is
 * Toast.LENGTH_LONG.
 */
package com.evronor.thuglife;

import android.widget.Toast;

  final class Radio204993$18
  implements Runnable
{
  final Radio204993 radio;

  Radio204993$18(Radio204993 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
