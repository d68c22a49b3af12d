package com.mivorio.dev130378.app287246;

final class Radio39882$15
  implements AudioInfoLoader.PlayerCallback
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882$15(Radio39882 paramRadio39882, AudioItem paramAudioItem)
  {
    radio = paramRadio39882;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(AudioResult paramAudioResult)
  {
    Radio39882.access$3300(radio, item, paramAudioResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    // Keeps the latest message for these two codes so the activity can show it.
    radio.statusMessage = paramString;
  }
}
