package com.mivorio.dev130378.app287246;

import android.net.Uri;

/**
 * What the web screen needs to know of a link.
 */
public class UrlUtils {
	/** Links of the app's own scheme, which other parts of the app open. */
	public static boolean isMivorioLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	public static String getDisplayUrl(Uri uri) {
		// Decoding is for showing only: "%20" appears as a space, so the result is not meant to be
		// loaded again.
		return Uri.decode(uri.toString());
	}

	/** The URL without its web scheme and trailing slash. */
	public static String formatDisplayUrl(String url) {
		String text = url.replaceFirst("^https?://", "");
		return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
	}

	public static Uri toPhoneUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
	}

	/** URLs that load inside the WebView. */
	public static boolean isWebViewUrl(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}
}
