package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
