/*
 * Web view client for the in-app browser. When a page finishes it hides the progress bar and sets
 * the back and forward button images from history. It also routes every link to the view's URL
 * listener instead of loading it.
 */
package com.quabevik.main;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quabevik.cache.DeviceUtils;

final class BrowserWebViewClient extends WebViewClient
{
	private QuabevikBrowser browser;

	BrowserWebViewClient(QuabevikBrowser browser)
	{
		super();
		this.browser = browser;
	}

	public final void onPageStarted(WebView view, String url, Bitmap facicon)
	{
		super.onPageStarted(view, url, facicon);
	}

	public final void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);

		// Exceptions from loading asset images or touching the views are swallowed, so a finished
		// page never fails.
		try
		{
			browser.progressBar.setVisibility(View.GONE);

			// The back icon follows whether history allows going back; the forward icon below
			// works the same way.
			if (!browser.webView.canGoBack())
				browser.goBackButton.setImageBitmap(DeviceUtils.loadAssetBitmap(browser, "quabevik_goback1.png"));
			else
				browser.goBackButton.setImageBitmap(DeviceUtils.loadAssetBitmap(browser, "quabevik_goback.png"));

			if (!browser.webView.canGoForward())
				browser.goForwardButton.setImageBitmap(DeviceUtils.loadAssetBitmap(browser, "quabevik_forward1.png"));
			else
				browser.goForwardButton.setImageBitmap(DeviceUtils.loadAssetBitmap(browser, "quabevik_forward.png"));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returning true stops the web view from loading the URL itself. It only shows the progress
	 * bar and passes the URL to the listener, if one is set.
	 */
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (this.browser.webView.urlListener != null)
		{
			this.browser.webView.urlListener.shouldOverrideUrlLoading(view, url);
		}
		this.browser.progressBar.setVisibility(View.VISIBLE);

		return true;
	}
}
