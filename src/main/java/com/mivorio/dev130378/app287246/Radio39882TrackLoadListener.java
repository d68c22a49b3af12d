package com.mivorio.dev130378.app287246;

/**
 * Forwards a loaded status and records certain failed stream URLs.
 */
final class Radio39882TrackLoadListener
  implements MetadataTask.LoadListener
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882TrackLoadListener(Radio39882 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamStatus info)
  {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    // Any other code returns; the two cases fall out of the switch to the assignment.
    default:
      return;
    case MetadataTask.ERROR_HTTP:
    case MetadataTask.ERROR_NOT_7HTML:
    }
    // Remembers the stream for these two codes so its metadata is not queried again.
    radio.lastBadUrl = url;
  }
}
