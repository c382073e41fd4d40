/*
 * Shows an AdWebView filling the screen above a bottom toolbar of five image buttons: back,
 * forward, reload, open in the external browser and close. The page comes from the "URLADDRESS"
 * extra that QuabevikBannerAd.openWebView sets, and the chrome client, web view client and
 * BrowserHandler are each given this activity. onClick tells toolbar buttons apart by comparing
 * the clicked view with each field. WebView pause and resume are called by reflection, so a lookup
 * or call failure is only logged.
 */
package com.quabevik.main;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quabevik.cache.DeviceUtils;
import com.quabevik.view.AdWebView;
import com.quabevik.view.ToolbarButton;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class QuabevikBrowser extends Activity implements OnClickListener,
		OnTouchListener {

	/**
	 * Replaced in onCreate by the intent extra, and used as the fallback address when the web view
	 * reports no URL.
	 */
	private String homeUrl = "http://www.adnetwork.example/product/product.html";
	AdWebView webView;
	/**
	 * Set from the web view just before the open-in-browser dialog is shown.
	 */
	String currentUrl = null;
	public ProgressBar progressBar;
	private LinearLayout toolbarLayout;
	ToolbarButton goBackButton;
	ToolbarButton goForwardButton;
	private ToolbarButton refreshButton;
	private ToolbarButton openInBrowserButton;
	private ToolbarButton closeButton;

	public QuabevikBrowser() {
		// A BrowserHandler is built for this activity before onCreate runs, and the reference is
		// not kept here.
		new BrowserHandler(this);
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		setContentView(relativeLayout);

		// Each button is a square of the size DeviceUtils.getStandardPixels returns for 40.
		int sizeImage = DeviceUtils.getStandardPixels(this, 40);

		toolbarLayout = new LinearLayout(this);
		// Id 3 is the anchor for the web view's ABOVE rule below.
		toolbarLayout.setId(3);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		toolbarLayout.setLayoutParams(layoutParams);

		toolbarLayout.setBackgroundColor(0xFFAAAAAA);
		relativeLayout.addView(toolbarLayout);

		goBackButton = new ToolbarButton(this);
		goBackButton.setPadding(5, 5, 5, 5);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(sizeImage, sizeImage);
		// All five buttons get weight 1, so spare toolbar width is split evenly between them.
		imageParams.weight = 1;

		goBackButton.setLayoutParams(imageParams);

		goForwardButton = new ToolbarButton(this);
		goForwardButton.setPadding(5, 5, 5, 5);
		imageParams = new LinearLayout.LayoutParams(sizeImage, sizeImage);
		imageParams.weight = 1;
		goForwardButton.setLayoutParams(imageParams);

		refreshButton = new ToolbarButton(this);
		refreshButton.setPadding(5, 5, 5, 5);
		imageParams = new LinearLayout.LayoutParams(sizeImage, sizeImage);
		imageParams.weight = 1;
		refreshButton.setLayoutParams(imageParams);

		openInBrowserButton = new ToolbarButton(this);
		openInBrowserButton.setPadding(5, 5, 5, 5);
		imageParams = new LinearLayout.LayoutParams(sizeImage, sizeImage);
		imageParams.weight = 1;
		openInBrowserButton.setLayoutParams(imageParams);
		closeButton = new ToolbarButton(this);
		closeButton.setPadding(5, 5, 5, 5);
		imageParams = new LinearLayout.LayoutParams(sizeImage, sizeImage);
		imageParams.weight = 1;
		closeButton.setLayoutParams(imageParams);

		// The first asset that fails to open ends the block, and the buttons after it are left
		// without an image.
		try {
			goBackButton.setImageBitmap(BitmapFactory.decodeStream(getAssets()
					.open("quabevik_goback.png")));
			goForwardButton.setImageBitmap(BitmapFactory
					.decodeStream(getAssets().open("quabevik_forward.png")));
			refreshButton.setImageBitmap(BitmapFactory
					.decodeStream(getAssets().open("quabevik_refresh.png")));
			openInBrowserButton.setImageBitmap(BitmapFactory
					.decodeStream(getAssets().open("quabevik_browser.png")));
			closeButton.setImageBitmap(BitmapFactory.decodeStream(getAssets()
					.open("quabevik_close.png")));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The order of addView calls sets the left-to-right order of the buttons.
		toolbarLayout.addView(goBackButton);

		toolbarLayout.addView(goForwardButton);

		toolbarLayout.addView(refreshButton);

		toolbarLayout.addView(openInBrowserButton);

		toolbarLayout.addView(closeButton);

		goBackButton.setOnClickListener(this);

		goForwardButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		openInBrowserButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(layoutParams2);

		webView = new AdWebView(this);
		RelativeLayout.LayoutParams webviewparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		webviewparams.addRule(RelativeLayout.BELOW, 1);
		// Keeps the page above the toolbar, which has id 3.
		webviewparams.addRule(RelativeLayout.ABOVE, 3);
		webView.setLayoutParams(webviewparams);
		relativeLayout.addView(webView);
		// Added after the web view, so the centered progress bar draws on top of the page.
		relativeLayout.addView(progressBar);

		webView.setOnTouchListener(this);
		webView.setOnClickListener(this);
		
		
		
		
		// The activity must be started with extras, as openWebView does; without them b is null
		// and onCreate throws.
		Bundle b = getIntent().getExtras();
		homeUrl = b.getString("URLADDRESS");
		webView.loadUrl(this, homeUrl);
		
		webView.setWebChromeClient(new BrowserChromeClient(this));

		webView.setWebViewClient(new BrowserWebViewClient(this));
		

	}

	/**
	 * Looks up a public no-argument WebView method by name at run time; a lookup or call failure
	 * is logged and otherwise ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				Log.i("No such method: " + methodName, e.toString());
			} catch (IllegalAccessException e) {
				Log.i("Illegal Access: " + methodName, e.toString());
			} catch (InvocationTargetException e) {
				Log.d("Invocation Target Exception: " + methodName, e.toString());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history; only when none is left does the activity handle the
		// key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch handling to the web view.
		return false;
	}

	@Override
	public void onClick(View v) {

		// Buttons are matched by identity; the web view also uses this listener but matches no
		// branch.
		if (v == goBackButton) {

			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (v == goForwardButton) {
			if (webView.canGoForward()) {
				webView.goForward();
			}

		} else if (v == refreshButton) {
			webView.reload();		
			// The progress bar is made visible again for the reload.
			progressBar.setVisibility(View.VISIBLE);

		} else if (v == closeButton) {
			this.finish();
		} else if (v == openInBrowserButton) {
			
			currentUrl = webView.getUrl();
			// An empty or null page address falls back to homeUrl from the extra.
			if(currentUrl == null || currentUrl.length() ==0 ){
				currentUrl = homeUrl;
			}
			
			// currentUrl is null here only when homeUrl is null too.
			if(currentUrl !=null){
			
				String[] buttons = new String[] {"确定", "取消"};
				// The dialog's listener gets this activity, whose currentUrl was set just above.
				DeviceUtils.showAlertDialog(this, buttons, null, "是否使用浏览器打开?", new OpenUrlClickListener(this), 0);
				
			}
		}
	}
}
