package com.mivorio.dev130378.app287246;

/**
 * Callback handler which displays the track info when the lookup is complete.
 */
final class Radio115416TrackLoadListener
  implements MetadataTask.LoadListener
{
  final Radio115416 owner;
  final AudioItem item;

  Radio115416TrackLoadListener(Radio115416 radio, AudioItem item)
  {
    owner = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamStatus result)
  {
    // The result is passed on without a null check.
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int error)
  {
    // Only ERROR_NOT_7HTML and ERROR_HTTP keep the stream URL
    switch (error)
    {
    // Listing default first changes nothing; other codes still break without storing the URL.
    default: 
      break;
    case MetadataTask.ERROR_NOT_7HTML: 
    case MetadataTask.ERROR_HTTP: 
      owner.lastBadUrl = url;
    }
  }
}
