package com.mivorio.dev130378.app287246;

/**
 * Callback which shows the track info dialog once the track info has been loaded.
 */
final class Radio115416TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio115416 this$0;
  final AudioItem val$a;

  Radio115416TrackInfoCallback(Radio115416 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is dismissed before dialog 2 is shown. Missing track info clears artist, album and
    // year to empty strings, so the dialog never shows stale values.
    this$0.removeDialog(3);
    Radio115416.access$5400(this$0);
    this$0.trackInfoTitle = val$a.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    // The description always comes from the audio item, not from the fetched track info.
    this$0.trackInfoDescription = val$a.description;
    Radio115416.access$5200(this$0);
    this$0.showingTrackInfo = true;
    Radio115416.access$5600(this$0);
    this$0.showDialog(2);
  }
}
