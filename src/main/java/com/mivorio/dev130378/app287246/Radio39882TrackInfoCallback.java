/*
 * Receives a track info lookup result and fills the activity's track info fields from it and from
 * the item. It then clears the pending lookup, refreshes playback UI and opens dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39882TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio39882 radio;
  final AudioItem item;

  Radio39882TrackInfoCallback(Radio39882 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingInfoItem = null;
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty rather than null.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.updatePlaybackUi();
    radio.showDialog(2);
  }
}
