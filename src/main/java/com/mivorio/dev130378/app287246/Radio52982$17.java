package com.mivorio.dev130378.app287246;

final class Radio52982$17 implements Runnable {
  final Radio52982 radio;
  final AudioItem item;

  Radio52982$17(Radio52982 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and description, clearing every loaded
   * field.
   */
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoRequest();
    this.radio.updatePlaybackUi();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
