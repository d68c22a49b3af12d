package com.mivorio.dev130378.app287246;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Base of the tasks that read a file's embedded tags; the subclass points the retriever at its source. */
abstract class TagTask<P> extends TrackInfoTask<P, TrackInfo>
{
	private final TrackInfoCallback callback;

	TagTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

	@Override
	protected TrackInfo doInBackground(P... sources)
	{
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try
		{
			// Only the first source is read; an empty array throws inside the try and yields null.
			setSource(r, sources[0]);
			return new TrackInfo(r);
		}
		catch (IOException | RuntimeException e)
		{
			// Every failure, bad source or unreadable file alike, becomes null for the callback.
			return null;
		}
		finally
		{
			// release is declared to throw IOException; it is swallowed so the read result still
			// returns.
			try
			{
				r.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// AsyncTask does not call this after cancel, so a cancelled task never reaches the
		// callback.
		callback.onTrackInfo(info);
	}
}
