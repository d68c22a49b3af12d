package com.mivorio.dev130378.app287246;

final class Radio39882ShowTrackInfoRunnable
  implements Runnable
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882ShowTrackInfoRunnable(Radio39882 paramRadio39882, AudioItem paramAudioItem)
  {
    radio = paramRadio39882;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio39882.access$5400(radio);
    Radio39882.access$5600(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio39882.access$5200(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
