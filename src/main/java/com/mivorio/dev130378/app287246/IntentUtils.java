package com.mivorio.dev130378.app287246;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands links, messages and e-mails on to the apps that take them.
 */
public class IntentUtils {
	/** Opens the URI in the app that views it; false when no app takes it. */
	public static boolean openUri(Context context, Uri uri) {
		try {
			// start throws ActivityNotFoundException when no app handles the URI.
			start(context, new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static Intent buildSmsIntent(Uri uri, String scheme) {
		// smsto URIs go to ACTION_SENDTO; any other scheme is opened with ACTION_VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/** Opens an e-mail app with the address, subject and text filled in. */
	public static void sendEmail(Context context, String to, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		// The address is in both the mailto data and EXTRA_EMAIL, for apps that read only one of
		// them.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			start(context, intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
		}
	}

	private static void start(Context context, Intent intent) {
		// startActivity from a context that is not an Activity throws without
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
