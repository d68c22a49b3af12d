package com.mivorio.dev130378.app287246;

/**
 * Shows the track info dialog using only the audio item's own title and description.
 */
final class Radio115416ShowTrackInfoRunnable
  implements Runnable
{
  final Radio115416 this$0;
  final AudioItem val$a;

  Radio115416ShowTrackInfoRunnable(Radio115416 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Same steps as the loaded-info callback, but without a lookup. Only the item's title and
    // description are shown, and the other fields are cleared.
    this$0.removeDialog(3);
    Radio115416.access$5400(this$0);
    Radio115416.access$5600(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio115416.access$5200(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
