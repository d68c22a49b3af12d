package com.mivorio.dev130378.app287246;

import android.os.AsyncTask;

/** Base of the track-info lookups; a screen keeps the running one to cancel it. A cancelled task delivers nothing. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
