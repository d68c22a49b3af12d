package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39879$18
   implements Runnable
{

   final Radio39879 this$0;

   Radio39879$18(Radio39879 radio39879)
   {
      this$0 = radio39879;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // Dialog 3 is removed first so it does not stay on screen behind the toast.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
