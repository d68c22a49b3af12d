package com.mivorio.dev130378.app287246;

import android.content.Context;

/**
 * The app's name, which share texts fall back to when nothing is playing.
 */
public class AppLabels {
	/** The string resource of the app's name. */
	public static int getLabelId(Context context) {
		// labelRes is 0 when the manifest label is not a string resource; app_name is used then.
		int id = context.getApplicationInfo().labelRes;
		return id != 0 ? id : R.string.app_name;
	}

	public static String getLabel(Context context, int labelId) {
		return context.getString(labelId);
	}
}
