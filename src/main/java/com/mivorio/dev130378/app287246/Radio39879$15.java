package com.mivorio.dev130378.app287246;

final class Radio39879$15
   implements MetadataTask.LoadListener
{
   final Radio39879 this$0;
   final AudioItem val$item;

   Radio39879$15(Radio39879 radio39879, AudioItem audioitem)
   {
      this$0 = radio39879;
      val$item = audioitem;
   }

   @Override
   public final void onLoaded(TrackInfo2 audioresult)
   {
      this$0.showTrackInfo(val$item, audioresult);
   }

   @Override
   public final void onError(String s, int i)
   {
      switch (i)
      {
      default:
         return;

      // Only ERROR_HTTP and ERROR_NOT_7HTML keep the stream URL; every other code is ignored.
      case MetadataTask.ERROR_HTTP:
      case MetadataTask.ERROR_NOT_7HTML:
         // The URL is stored on the activity so its status page is not asked for again.
         this$0.lastBadHtml = s;
         return;
      }
   }
}
