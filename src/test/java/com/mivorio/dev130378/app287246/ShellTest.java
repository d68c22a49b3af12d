/*
 * Tests the shell around the radio screens: the launcher list and what its rows start, the e-mail
 * entry and its toast when no app takes it, and the Website162665 screen with its page choice,
 * back navigation and link routing. Two further tests check the Glide decode format and the scrim
 * ScrimInsetsFrameLayout paints. Each test builds its activity or view under Robolectric and
 * inspects started intents, toasts, the shadow WebView or drawn pixels.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * Extra holding the page path to open, relative to the screen's asset folder.
	 */
	private static final String PAGE = "com.mivorio.dev130378.app287246.NAVIGATION_PAGE";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherListsEntriesByTitleAndOpensThem() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView list = launcher.getListView();
		// Rows show entry titles rather than class names; row 0 starts the website screen and row
		// 1 builds an e-mail intent.
		assertEquals("Our website", list.getAdapter().getItem(0));
		assertEquals("E-mail us", list.getAdapter().getItem(1));

		shadowOf(list).performItemClick(0);
		assertEquals(Website162665.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		shadowOf(list).performItemClick(1);
		// The e-mail entry uses SENDTO with a mailto address, a fixed subject and a greeting as
		// the body.
		Intent email = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:radio@mivorio.example", email.getDataString());
		assertEquals("About the radio app", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello,\n\n", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emailWithNoAppToastsInstead() {
		// With activity checking on, nothing resolves the SENDTO intent, so the entry must fall
		// back to a toast instead of starting it.
		shadowOf(app).checkActivities(true);
		new Email9469().runIntent(app);
		assertEquals("No e-mail app is set up", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void websiteLoadsItsPageAndGoesBackThroughHistory() {
		Website162665 web = Robolectric.setupActivity(Website162665.class);
		ShadowWebView view = shadowOf(web.webView);
		// With no page extra the screen loads index.html from its asset folder.
		assertEquals("file:///android_asset/Website162665/index.html", view.getLastLoadedUrl());
		assertTrue(web.getSupportActionBar().isShowing());

		// Marking history as non-empty means the back key should be consumed and turned into
		// exactly one goBack call.
		view.setCanGoBack(true);
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, view.getGoBackInvocations());
	}

	@Test
	public void navigationPageStaysInTheAssetFolder() {
		Intent intent = new Intent(app, Website162665.class).putExtra(PAGE, "/about.html");
		Website162665 web = Robolectric.buildActivity(Website162665.class, intent).setup().get();
		assertEquals("file:///android_asset/Website162665/about.html", shadowOf(web.webView).getLastLoadedUrl());

		// A path that climbs out of the asset folder is not loaded; the screen falls back to
		// index.html.
		intent.putExtra(PAGE, "/../../secret.html");
		web = Robolectric.buildActivity(Website162665.class, intent).setup().get();
		assertEquals("file:///android_asset/Website162665/index.html", shadowOf(web.webView).getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheAppsThatTakeThem() {
		Website162665 web = Robolectric.setupActivity(Website162665.class);
		WebViewClient client = shadowOf(web.webView).getWebViewClient();
		// Each row gives the link, the expected action and the expected data: tel dials, smsto
		// sends, and the others are opened with VIEW.
		String[][] cases = {
				{ "tel:555", Intent.ACTION_DIAL, "tel:555" },
				{ "mailto:a@b.example", Intent.ACTION_VIEW, "mailto:a@b.example" },
				{ "geo:1,2", Intent.ACTION_VIEW, "geo:1,2" },
				{ "market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x" },
				{ "sms:555", Intent.ACTION_VIEW, "sms:555" },
				{ "smsto:555", Intent.ACTION_SENDTO, "smsto:555" },
				{ "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" } };
		for (String[] c : cases) {
			// True means the app handled the link, so the WebView does not load it.
			assertTrue(c[0], client.shouldOverrideUrlLoading(web.webView, c[0]));
			Intent started = shadowOf(web).getNextStartedActivity();
			assertEquals(c[0], c[1], started.getAction());
			assertEquals(c[2], started.getDataString());
		}
		// An ordinary https link returns false so the WebView loads it itself, and no activity is
		// started.
		assertTrue(!client.shouldOverrideUrlLoading(web.webView, "https://example.com/"));
		assertNull(shadowOf(web).getNextStartedActivity());
	}

	@Test
	public void linkWithNoAppShowsItsToast() {
		Website162665 web = Robolectric.setupActivity(Website162665.class);
		// From here on no activity resolves, so each link must end in its own toast.
		shadowOf(app).checkActivities(true);
		WebViewClient client = shadowOf(web.webView).getWebViewClient();
		client.shouldOverrideUrlLoading(web.webView, "tel:555");
		assertEquals("No phone app is available", ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(web.webView, "geo:1,2");
		assertEquals("No app found to show the map location", ShadowToast.getTextOfLatestToast());
		// A scheme with no specific message gets the generic one, naming the link.
		client.shouldOverrideUrlLoading(web.webView, "mivorio://station/1");
		assertEquals("Could not open mivorio://station/1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void glideAppliesTheModule() throws Exception {
		// decodeFormat is private in Glide, so it is read by reflection from the shared instance.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimIsPaintedInTheInsets() {
		// The inset foreground is opaque blue, written as ARGB.
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app,
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build());
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 100);
		// Insets of 20 px at the top and 10 px at the bottom: rows 0 to 19 and 90 to 99 should be
		// painted, leaving the middle untouched.
		layout.fitSystemWindows(new Rect(0, 20, 0, 10));
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
		assertEquals(Color.BLUE, bitmap.getPixel(50, 95));
		// 0 is a fully transparent pixel, so the content area between the insets got no scrim.
		assertEquals(0, bitmap.getPixel(50, 50));
	}
}
