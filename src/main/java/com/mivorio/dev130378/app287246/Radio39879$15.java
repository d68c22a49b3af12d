package com.mivorio.dev130378.app287246;

final class Radio39879$15
   implements MetadataTask.LoadListener
{
   final Radio39879 owner;
   final AudioItem item;

   Radio39879$15(Radio39879 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 info)
   {
      owner.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String url, int code)
   {
      switch (code)
      {
      default:
         return;

      // Only ERROR_HTTP and ERROR_NOT_7HTML keep the stream URL; every other code is ignored.
      case MetadataTask.ERROR_HTTP:
      case MetadataTask.ERROR_NOT_7HTML:
         // The URL is stored on the activity so its status page is not asked for again.
         owner.lastBadHtml = url;
         return;
      }
   }
}
