package com.mivorio.dev130378.app287246;

/**
 * Metadata load listener that passes a finished track back to its Radio52982 for one audio item.
 */
final class Radio52982$15 implements MetadataTask.LoadListener {
  final Radio52982 radio;
  final AudioItem item;

  Radio52982$15(Radio52982 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo) {
    this.radio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int code) {
    // Only ERROR_HTTP and ERROR_NOT_7HTML keep the stream URL.
    if (code != MetadataTask.ERROR_HTTP && code != MetadataTask.ERROR_NOT_7HTML) {
      return;
    }
    this.radio.lastBadHtml = url;
  }
}
