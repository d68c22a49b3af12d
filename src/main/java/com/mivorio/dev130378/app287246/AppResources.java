package com.mivorio.dev130378.app287246;

/**
 * Resource arrays that the app's views read by a name of their own.
 */
final class AppResources {
	static final class Styleable {
		/** Index 0 is the scrim drawn over the insets. */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
