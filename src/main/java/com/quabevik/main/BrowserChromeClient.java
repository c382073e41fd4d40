/*
 * Web chrome client for the in-app browser that hides the progress bar when a page reports full
 * progress. Console messages get the default handling.
 */
package com.quabevik.main;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BrowserChromeClient extends WebChromeClient
{
	private QuabevikBrowser browser;

	BrowserChromeClient(QuabevikBrowser browser)
	{
		super();
		this.browser = browser;
	}

	public final void onConsoleMessage(String message, int lineNumber, String sourceID)
	{
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	public final void onProgressChanged(WebView view, int progress)
	{
		// Progress runs from 0 to 100; lower values leave the bar as it is.
		if (progress == 100)
			this.browser.progressBar.setVisibility(View.GONE);
	}
}
