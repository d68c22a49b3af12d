package com.mivorio.dev130378.app287246;

import android.net.Uri;

/**
 * Makes the data URIs of the intents that the web screen starts for links it does not load itself.
 */
public class IntentFactory {
	/**
	 * Both methods return the given URI as it is.
	 */
	public static Uri prepareUri(Uri uri, int requestCode) {
		return uri;
	}

	public static Uri resolveUri(Uri uri) {
		return uri;
	}
}
