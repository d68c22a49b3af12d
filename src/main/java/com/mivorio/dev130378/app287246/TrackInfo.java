package com.mivorio.dev130378.app287246;

import android.media.MediaMetadataRetriever;

/** The embedded tags of a file; a field is null when the file lacks that tag. */
public class TrackInfo
{
	public final String title, artist, album, year, genre;

	TrackInfo(MediaMetadataRetriever r)
	{
		title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year stays the raw tag text; it is not parsed as a number.
		year = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
	}
}
