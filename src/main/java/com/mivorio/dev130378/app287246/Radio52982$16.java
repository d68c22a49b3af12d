package com.mivorio.dev130378.app287246;

final class Radio52982$16 implements TrackInfoCallback {
  final Radio52982 radio;
  final AudioItem item;

  Radio52982$16(Radio52982 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Replaces dialog 3 with dialog 2, filled from the loaded info. Title and description always
   * come from the audio item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoRequest();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      // Fields are reset to empty strings rather than left from an earlier track when no info was
      // found.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.updatePlaybackUi();
    // The fields and showingTrackInfo are set before this, because the dialog reads them when it
    // is created.
    this.radio.showDialog(2);
  }
}
