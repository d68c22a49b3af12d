package com.mivorio.dev130378.app287246;

final class Radio39879$17
   implements Runnable
{

   final Radio39879 owner;
   final AudioItem item;

   Radio39879$17(Radio39879 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Shows the track dialog using only the item's own title and description, with every looked-up
    * field blank.
    */
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.clearTrackInfoRequest();
      owner.updatePlaybackUi();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
