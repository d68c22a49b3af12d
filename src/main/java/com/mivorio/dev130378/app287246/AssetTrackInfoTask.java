package com.mivorio.dev130378.app287246;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset opened with AssetManager.openFd (so stored uncompressed), and closes it. */
public class AssetTrackInfoTask extends TagTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever r, AssetFileDescriptor afd) throws IOException
	{
		try
		{
			// The offset and length pick the asset's bytes out of the package file.
			r.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		finally
		{
			// Closed even when setDataSource throws, so callers must not use the descriptor
			// afterwards.
			afd.close();
		}
	}
}
