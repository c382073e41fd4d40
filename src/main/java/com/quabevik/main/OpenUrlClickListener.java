/*
 * Dialog listener that opens the browser's current URL in another app through a VIEW intent when
 * the positive button is pressed.
 */
package com.quabevik.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlClickListener implements DialogInterface.OnClickListener
{
	private QuabevikBrowser browser;

	OpenUrlClickListener(QuabevikBrowser browser)
	{
		this.browser = browser;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		// Other buttons do nothing.
		switch (which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			Uri parse = Uri.parse(this.browser.currentUrl);
			Intent intent = new Intent("android.intent.action.VIEW", parse);
			this.browser.startActivity(intent);
			break;
		}
	}
}
