package com.mivorio.dev130378.app287246;

final class Radio39882$16
  implements TrackInfoCallback
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882$16(Radio39882 paramRadio39882, AudioItem paramAudioItem)
  {
    radio = paramRadio39882;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    Radio39882.access$5400(radio);
    radio.dialogTitle = item.title;
    if (paramTrackInfo != null)
    {
      radio.dialogArtist = paramTrackInfo.artist;
      radio.dialogAlbum = paramTrackInfo.album;
      radio.dialogGenre = paramTrackInfo.genre;
    }
    else
    {
      radio.dialogArtist = "";
      radio.dialogAlbum = "";
      radio.dialogGenre = "";
    }
    radio.dialogComment = "";
    radio.dialogUrl = item.url;
    Radio39882.access$5200(radio);
    // Marked ready before dialog 2 is shown, so the dialog finds its fields filled.
    radio.trackInfoReady = true;
    Radio39882.access$5600(radio);
    radio.showDialog(2);
  }
}
