package com.mivorio.dev130378.app287246;

/** How audio is played: STREAM plays from the network. */
public enum PlayerType {
	/**
	 * The only value, so every player plays from the network.
	 */
	STREAM
}
