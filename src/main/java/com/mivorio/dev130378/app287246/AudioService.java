package com.mivorio.dev130378.app287246;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Minimal placeholder: only the playback state enum; the real service replaces this file. */
public class AudioService extends Service
{
   public enum PlaybackState { Preparing, Playing, Paused, Stopped }

   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }
}
