/*
 * Reads the recipient, subject and body from string resources and hands them to
 * IntentUtils.sendEmail to start an email.
 */
package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.content.res.Resources;

public class Email9469 {
	public void runIntent(Context context) {
		// Resources come from the application context, but the caller's own context is still
		// passed to sendEmail.
		Resources res = context.getApplicationContext().getResources();
		String to = res.getString(R.string.Email9469_address);
		String subject = res.getString(R.string.Email9469_subject);
		String message = res.getString(R.string.Email9469_text);
		IntentUtils.sendEmail(context, to, subject, message);
	}
}
