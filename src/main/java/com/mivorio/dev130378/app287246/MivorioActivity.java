package com.mivorio.dev130378.app287246;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * The base of every screen: it inflates the screen's layout, shows the app bar with its title and
 * offers Up to the parent screen (the manifest's parentActivityName) when the screen is listed there.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Answers once per screen class whether Up can reach the parent screen. */
	public static class ActivityHelper {
		/**
		 * Boxed so that null means not yet worked out.
		 */
		private Boolean parentReachable;

		/**
		 * The first activity passed decides the answer kept for every later call on this helper.
		 */
		public boolean isParentReachable(MivorioActivity activity, String style) {
			if (parentReachable == null) {
				// Compares simple class names, so the array must hold names like getSimpleName()
				// gives, not full ones.
				parentReachable = Arrays.asList(activity.getParentClassNamesArray())
						.contains(activity.getClass().getSimpleName());
			}
			return parentReachable;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the action bar is fetched.
		setContentView();
		ActionBar bar = getSupportActionBar();
		// Null when the theme gives no action bar.
		if (bar != null) {
			if (!isToolbarEnabled()) {
				bar.hide();
			}
			// Set even on a hidden bar, so Up is right if the bar is shown later.
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shared) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called by the ad service when a screen's ad may be loaded again. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's colour and its text colour; -1 means none. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}
}
