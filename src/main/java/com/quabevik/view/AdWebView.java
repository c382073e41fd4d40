/*
 * A WebView whose urlListener client keeps web links in the view and sends every other scheme to
 * an external activity.
 */
package com.quabevik.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of QuabevikBrowser. urlListener gets each link the page follows: http and https
 * links load in this view, other schemes (tel:, market:, ...) go to the system.
 */
public class AdWebView extends WebView {

	/**
	 * The context used to start external links. loadUrl(Context, String) replaces it.
	 */
	private Context context;

	public WebViewClient urlListener = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				view.loadUrl(url);
			} else {
				try {
					// Failures, such as there being no activity for the scheme, are swallowed and
					// the link is dropped.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
				}
			}
			// Returns true in both branches: http links were already loaded explicitly, and the
			// view must not load the others itself.
			return true;
		}
	};

	public AdWebView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Loads url; context is the one that later hands links of other schemes to the system.
	 */
	public void loadUrl(Context context, String url) {
		this.context = context;
		loadUrl(url);
	}
}
