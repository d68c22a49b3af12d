package com.mivorio.dev130378.app287246;

final class Radio39879$17
   implements Runnable
{

   final Radio39879 this$0;
   final AudioItem val$item;

   Radio39879$17(Radio39879 radio39879, AudioItem audioitem)
   {
      this$0 = radio39879;
      val$item = audioitem;
   }

   /**
    * Shows the track dialog using only the item's own title and description, with every looked-up
    * field blank.
    */
   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.clearTrackInfoRequest();
      this$0.updatePlaybackUi();
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
