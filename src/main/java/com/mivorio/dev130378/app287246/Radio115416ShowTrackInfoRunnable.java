/*
 * Fills the owner's track info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app287246;

/**
 * Shows the track info dialog using only the audio item's own title and description.
 */
final class Radio115416ShowTrackInfoRunnable
  implements Runnable
{
  final Radio115416 owner;
  final AudioItem item;

  Radio115416ShowTrackInfoRunnable(Radio115416 radio, AudioItem item)
  {
    owner = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // The lookup task and pending item are cleared before updatePlaybackUi runs, so the refresh
    // reads the cleared values.
    owner.metadataTask = null;
    owner.pendingItem = null;
    owner.updatePlaybackUi();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
