package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, which tint the radio controls.
 */
public class ThemeUtils {
	/** The style resource the theme attribute points at; 0 when the theme does not set it. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so an attribute that points at another attribute is followed to the
		// final style.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context themed with the toolbar style. */
	public static Context getSwatch(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	public static int getTextColor(Context themed) {
		// With no fallback, a theme without textColorPrimary yields 0, which is transparent.
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	public static int getAccentColor(Context themed, int fallback) {
		return getColor(themed, R.attr.colorAccent, fallback);
	}

	/** The toolbar background colour of the style. */
	public static int getBackgroundColor(Context context, int styleRes) {
		return getColor(getSwatch(context, styleRes), R.attr.colorPrimary, 0);
	}

	/** Black or white, whichever reads better on the background. */
	public static int getContrastingColor(int background) {
		int r = (background >> 16) & 0xff, g = (background >> 8) & 0xff, b = background & 0xff;
		// The weights sum to 1000, so 128000 is mid grey at 128. White scores 255000, which is
		// above it, so it gets black. Pure red scores 76245, so it gets white.
		return 299 * r + 587 * g + 114 * b > 128000 ? 0xff000000 : 0xffffffff;
	}

	/** The colour half way between the two, channel by channel. */
	public static int blendColor(int background, int color) {
		int blend = 0;
		// Alpha is averaged too (shift 24). >>> keeps the top byte from sign-extending, and halves
		// round down: 0xff000000 with 0xffffffff gives 0xff7f7f7f.
		for (int shift = 0; shift < 32; shift += 8) {
			blend |= ((((background >>> shift) & 0xff) + ((color >>> shift) & 0xff)) / 2) << shift;
		}
		return blend;
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			// Recycled in finally so the array goes back to the pool even if getColor throws.
			a.recycle();
		}
	}
}
