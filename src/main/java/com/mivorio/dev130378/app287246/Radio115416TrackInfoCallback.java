/*
 * Fills the owner's track info fields when a lookup returns. Title and description come from the
 * audio item, and artist, album and year come from the result. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app287246;

/**
 * Callback which shows the track info dialog once the track info has been loaded.
 */
final class Radio115416TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio115416 owner;
  final AudioItem item;

  Radio115416TrackInfoCallback(Radio115416 radio, AudioItem item)
  {
    owner = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty instead of reading them from it.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Here the UI refresh runs after every field and the showing flag have been set.
    owner.updatePlaybackUi();
    owner.showDialog(2);
  }
}
