package com.mivorio.dev130378.app287246;

final class Radio39882TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882TrackInfoCallback(Radio39882 paramRadio39882, AudioItem paramAudioItem)
  {
    radio = paramRadio39882;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    Radio39882.access$5400(radio);
    radio.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      radio.trackInfoArtist = paramTrackInfo.artist;
      radio.trackInfoAlbum = paramTrackInfo.album;
      radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio39882.access$5200(radio);
    // Marked ready before dialog 2 is shown, so the dialog finds its fields filled.
    radio.showingTrackInfo = true;
    Radio39882.access$5600(radio);
    radio.showDialog(2);
  }
}
