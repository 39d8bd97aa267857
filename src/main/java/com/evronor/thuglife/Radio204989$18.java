/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.evronor.thuglife;

import android.widget.Toast;

final class Radio204989$18 implements Runnable
{
  final Radio204989 radio;

  Radio204989$18(Radio204989 radio)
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
