package com.mivorio.dev130378.app287246;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable
{
   /** Kind of a track; its `track_types` token is the lower-case constant name, e.g. "live_stream". */
   public enum TrackType
   {
      ASSET_FILE, REMOTE_FILE, LIVE_STREAM, STATION_LIST;

      public static TrackType fromToken(String token)
      {
         // Trimmed and upper-cased in the root locale, so " Live_Stream " gives LIVE_STREAM; an
         // unknown token throws IllegalArgumentException.
         return valueOf(token.trim().toUpperCase(Locale.ROOT));
      }

      public boolean isLiveStream()
      {
         return this == LIVE_STREAM;
      }
   }

   /**
    * One shared instance; its public fields must stay unset, and its null uri makes it match
    * nothing.
    */
   private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

   public String uri, title, description, artist, album, year;
   public TrackType type;

   AudioItem(String uri, String title, String description, TrackType type)
   {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }

   /** A blank item that matches no real item. */
   public static AudioItem empty()
   {
      return EMPTY;
   }

   /** The uri names a file in the APK assets, under the playlist's folder. */
   public boolean isAsset()
   {
      return type == TrackType.ASSET_FILE;
   }

   /** A remote file that can be downloaded into the cache. */
   public boolean isDownloadable()
   {
      return type == TrackType.REMOTE_FILE;
   }

   /** The uri is a web address, so it goes into the share text. */
   public boolean hasWebUri()
   {
      return uri != null && uri.matches("(?i)https?://.+");
   }

   public boolean isSameAs(AudioItem other)
   {
      // Both the uri and the title must match; two null titles count as equal, a null uri never
      // matches.
      return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
   }

   public static boolean areSame(AudioItem a, AudioItem b)
   {
      return a != null && a.isSameAs(b);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      // Seven strings in a fixed order that createFromParcel reads by index; change both together.
      out.writeStringArray(new String[] { uri, title, description, artist, album, year, type == null ? null : type.name() });
   }

   public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(Parcel in)
      {
         String[] s = in.createStringArray();
         // The type comes back from its constant name, not through fromToken.
         AudioItem item = new AudioItem(s[0], s[1], s[2], s[6] == null ? null : TrackType.valueOf(s[6]));
         item.artist = s[3];
         item.album = s[4];
         item.year = s[5];
         return item;
      }

      @Override
      public AudioItem[] newArray(int size)
      {
         return new AudioItem[size];
      }
   };
}
