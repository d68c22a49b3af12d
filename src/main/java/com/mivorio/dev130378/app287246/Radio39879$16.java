package com.mivorio.dev130378.app287246;

final class Radio39879$16
   implements TrackInfoCallback
{
   final Radio39879 owner;
   final AudioItem item;

   Radio39879$16(Radio39879 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // Clears dialog 3 before showing track details in dialog 2.
      owner.removeDialog(3);
      owner.clearTrackInfoRequest();
      // Title and description always come from the audio item, and the other fields come from the
      // lookup when present.
      owner.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // The shoutcast field is always cleared here.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.updatePlaybackUi();
      owner.showDialog(2);
   }
}
