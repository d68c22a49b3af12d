package com.mivorio.dev130378.app287246;

import android.widget.Toast;

/**
 * Callback to handle inability to get track info.
 */
final class Radio115416TrackInfoErrorRunnable
  implements Runnable
{
  final Radio115416 owner;

  Radio115416TrackInfoErrorRunnable(Radio115416 radio)
  {
    owner = radio;
  }

  @Override
  public final void run()
  {
    // Unlike the success paths, the track info fields and showingTrackInfo are left unchanged
    // here.
    owner.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
