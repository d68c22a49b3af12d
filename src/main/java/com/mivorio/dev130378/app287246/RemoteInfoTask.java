package com.mivorio.dev130378.app287246;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a file by URL: http(s) over the network, anything else as a local path. */
public class RemoteInfoTask extends TagTask<String>
{
	public RemoteInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever r, String url)
	{
		// Only http and https go through the overload that takes headers; every other string is
		// passed on as a local file path.
		if (url.startsWith("http://") || url.startsWith("https://"))
		{
			r.setDataSource(url, new HashMap<String, String>());
		}
		else
		{
			r.setDataSource(url);
		}
	}
}
