package com.mivorio.dev130378.app287246;

final class Radio39879$16
   implements TrackInfoCallback
{
   final Radio39879 this$0;
   final AudioItem val$item;

   Radio39879$16(Radio39879 radio39879, AudioItem audioitem)
   {
      this$0 = radio39879;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Clears dialog 3 before showing track details in dialog 2.
      this$0.removeDialog(3);
      this$0.clearTrackInfoRequest();
      // Title and description always come from the audio item, and the other fields come from the
      // lookup when present.
      this$0.trackInfoTitle = val$item.title;
      if (trackinfo != null)
      {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      // The shoutcast field is always cleared here.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.updatePlaybackUi();
      this$0.showDialog(2);
   }
}
