/*
 * Checks ThemeUtils attribute lookup: under AppTheme, toolbar_theme resolves to the dark
 * action-bar overlay whose swatch yields white text, while a plain AppCompat theme leaves that
 * attribute unset and the lookup returns 0.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
	private static Context themed(int theme) {
		return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
	}

	@Test
	public void resolvesTheToolbarThemeTextColour() {
		Context app = themed(R.style.AppTheme);
		int toolbar = ThemeUtils.getThemeResId(app, R.attr.toolbar_theme);
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbar);
		// 0xffffffff is opaque white.
		assertEquals(0xffffffff, ThemeUtils.getTextColor(ThemeUtils.getSwatch(app, toolbar)));
	}

	@Test
	public void unsetToolbarThemeGivesZero() {
		assertEquals(0, ThemeUtils.getThemeResId(themed(R.style.Theme_AppCompat), R.attr.toolbar_theme));
	}
}
