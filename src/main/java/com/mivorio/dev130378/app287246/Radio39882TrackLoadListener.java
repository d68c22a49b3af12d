package com.mivorio.dev130378.app287246;

final class Radio39882TrackLoadListener
  implements MetadataTask.LoadListener
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882TrackLoadListener(Radio39882 paramRadio39882, AudioItem paramAudioItem)
  {
    radio = paramRadio39882;
    item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2)
  {
    radio.showTrackInfo(item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    // Remembers the stream for these two codes so its metadata is not queried again.
    radio.lastBadHtml = paramString;
  }
}
