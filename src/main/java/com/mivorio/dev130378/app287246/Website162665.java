/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * history, or a page from resources, and sends every navigation through UrlLoadingClient.
 * UrlLoadingClient decides for each URL whether the WebView loads it or an outside activity
 * handles it (dialer, SMS, mail, maps, store, video, or a resolved intent). It records the outcome
 * in lastUrl so that a later about:blank navigation can replay or reload it. ChromeEventClient
 * answers storage quota and geolocation prompts; a prompt that needs a runtime permission is
 * parked in pendingGeoCallback and pendingGeoOrigin until the rationale dialog or
 * onRequestPermissionsResult answers it. Lifecycle callbacks pause and resume the WebView and
 * cookie syncing, and page start and finish events drive the refresh item's loading indicator.
 */
package com.mivorio.dev130378.app287246;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website162665 extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares one helper; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks a label id that has not been read yet.
	 */
	int labelId = -1;
	private int savedMenuState = -1;
	/**
	 * When true, SMS links skip their own branch in handleUrl, and any URL not matched earlier
	 * goes to the intent-resolving branch instead of the WebView.
	 */
	private boolean handleExternalIntents = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can still start the indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handler; when false, every prompt
	 * is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings below together.
	 */
	private boolean zoomEnabled = true;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The label id is read only once; a value other than -1 is kept.
		if (labelId == -1) {
			labelId = AppLabels.getLabelId(this);
		}

		setToolbarTitle(R.string.Website162665_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeEventClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlLoadingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the app's private databases directory from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Enable third-party cookies for Lollipop
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {					
			// Compatibility mode lets an HTTPS page load some HTTP subresources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom support
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// setup a downloader for files
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Hands the download to any activity that can view this URL with the server's MIME
				// type.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app takes the download directly, open the URL instead
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, which is why the check below tests
		// for both null and empty.
		String pageParameter = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageParameter = intent.getStringExtra("com.mivorio.dev130378.app287246.NAVIGATION_PAGE");
		}
		String navigationPage = null;
		if (pageParameter != null && !pageParameter.equals("")) {
			navigationPage = "file:///android_asset/Website162665" + pageParameter;
			// A path with a ".." segment, such as "/../x.html", is dropped, so loading falls
			// through to the saved state or the resource page.
			if (!staysInAssetFolder(navigationPage)) {
				navigationPage = null;
			}
		}
		// Priority: an explicit asset page wins over restored history, and history wins over the
		// default resource page.
		if (navigationPage != null) {
			webView.loadUrl(navigationPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState); // restore state (history) from bundle
		} else {
			webView.loadUrl(getString(R.string.Website162665_webview_content)); // load from resource
		}

		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer, AdPosition.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse it; if a load is already running, the
		// indicator starts now because onPageStarted found no item.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startLoadingAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		// Repeats the ad load from onCreate into the same container once the superclass signals a
		// delayed load.
		AdHelper.loadAd(this, adContainer, AdPosition.Placement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Check if we should go back in the WebView history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Looked up by name, so if the WebView lacks a public no-argument method with that name,
		// nothing happens; stopSync pairs with startSync in onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Both location permissions are requested together, always with request code 1.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// check if the permissions were given
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean granted = false;
		// Granted only if the array is non-empty and every entry is granted: [GRANTED, DENIED]
		// gives false, and an empty array from a cancelled request counts as a denial.
		if (grantResults.length > 0) {
			granted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		// Let WebKit know one way or the other if geolocation may proceed
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

		// Cleared so that a later result with code 1 and no new prompt goes to the superclass.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Pairs with restoreState in onCreate, which uses it only when no navigation extra is
		// given.
		webView.saveState(outstate); // save state (history) to bundle
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private static boolean staysInAssetFolder(String url) {
		// Backslashes become slashes before splitting, and any segment that trims to ".." rejects
		// the URL: ".../Website162665/a/../b" returns false. A URL with no path also returns
		// false.
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		try {
			// getMethod finds only public no-argument methods, and all three reflection failures
			// are ignored.
			WebView.class.getMethod(methodName).invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	protected final void startLoadingAnimation() {
		if (refreshItem != null) {
			// The expanded action view is the loading indicator; before the menu exists, this does
			// nothing.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}	

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website162665_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared helper.
        return parentHelper.isParentReachable(this, "material");
    }	

	
	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * Starts empty; an about:blank navigation before any other URL reloads this value.
		 */
		String lastUrl = "";

		/**
		 * Returning true stops the WebView from loading the URI, and false lets it load. The
		 * branches are tested in order, so a scheme matched early never reaches the
		 * handleExternalIntents branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlUtils.isMivorioLink(uri)) {
				if (!IntentUtils.openUri(Website162665.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening fails, so a later about:blank replays this link.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Rewritten by UrlUtils.toPhoneUri before preparation, then opened with
				// ACTION_DIAL, which only shows the number in a dialer.
				Uri phoneUri = IntentFactory.prepareUri(UrlUtils.toPhoneUri(uri), 5432);
				startActivityForUri(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			} else if (!handleExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				startSmsActivity(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri emailUri = IntentFactory.prepareUri(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri mapsUri = IntentFactory.prepareUri(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, mapsUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.prepareUri(uri, 5432);
				startActivityForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
				startActivityForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url); // Use general URL string
				return true;
			} else if (handleExternalIntents) {
				String intentUrl = null;
				Uri intentUri = null;
				try {
					if (UrlUtils.isWebViewUrl(uri)) {
						// These URLs always load inside the webview
						lastUrl = url;
						return false;
					}

					// If resolveUri throws, intentUri stays null, and the message below uses the
					// original URI.
					intentUri = IntentFactory.resolveUri(uri);
					intentUrl = intentUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl; // Load last Intent in browser back
					return true;
				} catch (Exception e) {
					// Fall through to the error message below
				}
				// Picks the message text: the formatted original URL for WebView URLs, otherwise
				// the resolved intent URI if one exists, otherwise the original URI.
				if (UrlUtils.isWebViewUrl(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = intentUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load this URL itself
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {					
				// Decides what about:blank means by looking at the scheme of the last URL
				// recorded.
				Uri mostRecentUri = Uri.parse(lastUrl);
				boolean useHandleUrl = false;
				if (mostRecentUri != null) {
					String recentScheme = mostRecentUri.getScheme();
					// This list repeats the scheme branches above, so a new handled scheme must be
					// added in both places.
					useHandleUrl =  ("mivorio".equals(recentScheme) 
							|| "tel".equals(recentScheme) || "mailto".equals(recentScheme)
							|| "geo".equals(recentScheme) || "market".equals(recentScheme)
							|| "vnd.youtube".equals(recentScheme) 
							|| "sms".equals(recentScheme)
							|| "smsto".equals(recentScheme));
				}
				if (useHandleUrl) {
					// This is a handled URI scheme, rather than a standard URL.  Just provoke "back" again.
					handleUrl(view, mostRecentUri);
					return true;
				} else {
					// Try to use the most recent URL
					view.loadUrl(lastUrl);
					return true;
				}
			}

			// We'll assume we can load it in the WebView
			// Important to track this before actual loading to make sure "about:blank" never loops infinitely
			lastUrl = url;
			return false;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Used on API 24 and later; it shares handleUrl with the string overload.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is blocked, and lastUrl takes that same value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			// Don't try to load odd URI schemes in the WebView
			// (but intercept and format special handling URIs)
			return handleUrl(view, Uri.parse(url));
		}

		private boolean startActivityForUri(String action, Uri uri, int failedResource) {
			// Recorded before starting, so a failed launch still counts as the last URL; a
			// failedResource of 0 suppresses the message.
			lastUrl = uri.toString();										
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception e) {
				if (failedResource != 0) {
					Toast.makeText(
							getApplicationContext(),
							failedResource,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean startSmsActivity(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				// The scheme is passed along so the intent can tell "sms" and "smsto" apart.
				startActivity(IntentUtils.buildSmsIntent(uri, scheme));
				return true;
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the flag keeps a menu created later from restarting the indicator; sync
			// flushes cookies gathered during the load.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startLoadingAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class ChromeEventClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {

			if (!geolocationEnabled) {
				// The last argument, false, means the denial is not remembered, so the page can
				// ask again.
				callback.invoke(origin, false, false);
				return;
			}

			boolean allow = false;
			// Both fine and coarse permissions must already be granted to allow the request at
			// once.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(
					Website162665.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(
							Website162665.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				allow = true;
			}

			if (allow) {
				callback.invoke(origin, true, false);
				return;
			}

			// Parked before the dialog or the request starts, so whichever path answers later can
			// reach the WebView callback.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			if (ActivityCompat.shouldShowRequestPermissionRationale(Website162665.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website162665.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Provide an additional rationale to the user..This would happen if the user denied the
				// request previously, but didn't check the "Don't ask again" checkbox.
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// OK does not answer the callback; the answer arrives in
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Website162665.this, LOCATION_PERMISSIONS, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel denies at once, but the parked fields are not cleared here.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// WebKit requires a response to all of these prompts
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Website162665.this).setMessage(message)
						.setPositiveButton(android.R.string.ok, dialogListener)
						.setNegativeButton(android.R.string.cancel, dialogListener)
						.setOnCancelListener(cancelListener)
						.create().show();
			} else {
				// Request the permission. The result will be received in onRequestPermissionResult().
				ActivityCompat.requestPermissions(Website162665.this, LOCATION_PERMISSIONS, 1);
			}
		}
	}
}
