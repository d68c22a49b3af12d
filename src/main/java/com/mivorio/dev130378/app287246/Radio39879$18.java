package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39879$18
   implements Runnable
{

   final Radio39879 owner;

   Radio39879$18(Radio39879 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // Dialog 3 is removed first so it does not stay on screen behind the toast.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
