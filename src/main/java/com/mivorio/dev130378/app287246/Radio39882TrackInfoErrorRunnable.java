/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. It leaves
 * infoTask and pendingInfoItem as they are.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39882TrackInfoErrorRunnable
  implements Runnable
{
  final Radio39882 radio;

  Radio39882TrackInfoErrorRunnable(Radio39882 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
