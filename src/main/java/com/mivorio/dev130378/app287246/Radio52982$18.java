package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio52982$18 implements Runnable {
  final Radio52982 radio;

  Radio52982$18(Radio52982 radio) {
    this.radio = radio;
  }

  /**
   * Dismisses dialog 3 and shows a long toast.
   */
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
