/*
 * Shows the track info dialog without fetched metadata. It closes dialog 3, clears the pending
 * lookup, blanks artist, album, year and shoutcast, and takes the title and description from the
 * item before opening dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39882ShowTrackInfoRunnable
  implements Runnable
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882ShowTrackInfoRunnable(Radio39882 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingInfoItem = null;
    radio.updatePlaybackUi();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
