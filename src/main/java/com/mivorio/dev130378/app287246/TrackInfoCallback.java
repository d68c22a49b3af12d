package com.mivorio.dev130378.app287246;

/** Gets the tags read by AssetTrackInfoTask or RemoteInfoTask on the UI thread; null when none could be read. */
public interface TrackInfoCallback
{
	/**
	 * This method is not called at all once the task has been cancelled.
	 */
	void onTrackInfo(TrackInfo info);
}
