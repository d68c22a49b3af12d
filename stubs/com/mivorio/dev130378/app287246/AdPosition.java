package com.mivorio.dev130378.app287246;

/**
 * Stand-in for the ad service's placements (see AdHelper).
 */
public class AdPosition {
	public enum Placement {
		CONTENT
	}
}
