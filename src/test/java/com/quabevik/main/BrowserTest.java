/*
 * Starts QuabevikBrowser with a URLADDRESS extra, as openWebView does, and drives its
 * WebViewClient, toolbar buttons and back key by hand. Results are read from the ShadowWebView and
 * from the activities the browser starts. Each test calls onPageFinished itself wherever it checks
 * the toolbar icons.
 */
package com.quabevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quabevik.cache.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Job 5: the in-app browser, started as openWebView starts it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	private static final String HOME = "http://www.adserver.example/landing/31";
	private static final String PAGE = "http://www.adserver.example/page2";

	private QuabevikBrowser browser;
	private ShadowWebView web;
	private WebViewClient client;

	@Before
	public void setUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuabevikBrowser.class).putExtra("URLADDRESS", HOME);
		browser = Robolectric.buildActivity(QuabevikBrowser.class, intent).setup().get();
		web = shadowOf(browser.webView);
		client = web.getWebViewClient();
	}

	/**
	 * Toolbar child by index in the ViewGroup with id 3. As the tests use them, 0 to 4 are back,
	 * forward, refresh, open outside and close.
	 */
	private View button(int index) {
		return ((ViewGroup) browser.findViewById(3)).getChildAt(index);
	}

	/**
	 * Compares bitmaps by pixels with sameAs, so a separately decoded copy of the same asset still
	 * matches.
	 */
	private boolean shows(View button, String asset) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) button).getDrawable()).getBitmap();
		return shown.sameAs(DeviceUtils.loadAssetBitmap(browser, asset));
	}

	/**
	 * An http link must load inside the web view with the progress bar shown. A tel: link must
	 * leave the loaded page unchanged and go to the system as ACTION_VIEW.
	 */
	@Test
	public void loadsTheUrlAndFollowsLinksInsideOrHandsThemToTheSystem() {
		assertEquals(HOME, web.getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(browser.webView, PAGE));
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertEquals(View.VISIBLE, browser.progressBar.getVisibility());

		client.shouldOverrideUrlLoading(browser.webView, "tel:10086");
		assertEquals(PAGE, web.getLastLoadedUrl());
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tel:10086", intent.getDataString());
	}

	/**
	 * With no history, both arrows are expected to show their icons with the 1 suffix, and the
	 * plain icons once history allows that direction. The back key must call goBack a second time
	 * and leave the activity open.
	 */
	@Test
	public void backAndForwardWalkTheHistoryAndTheirIconsShowIt() {
		client.onPageFinished(browser.webView, HOME);
		assertTrue(shows(button(0), "quabevik_goback1.png"));
		assertTrue(shows(button(1), "quabevik_forward1.png"));

		// Robolectric's web view keeps no history of its own: the pages visited are pushed.
		web.pushEntryToHistory(HOME);
		web.pushEntryToHistory(PAGE);
		client.onPageFinished(browser.webView, PAGE);
		assertTrue(shows(button(0), "quabevik_goback.png"));

		button(0).performClick();
		assertEquals(1, web.getGoBackInvocations());
		client.onPageFinished(browser.webView, HOME);
		assertTrue(shows(button(1), "quabevik_forward.png"));
		button(1).performClick();
		assertEquals(1, web.getGoForwardInvocations());

		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(browser.isFinishing());
	}

	/**
	 * Refresh reloads once. Open-outside raises a dialog, and the ACTION_VIEW for the home URL is
	 * expected only after its positive button and an idle main looper. Close finishes the
	 * activity.
	 */
	@Test
	public void refreshOpenInTheSystemBrowserAfterConfirmAndClose() {
		button(2).performClick();
		assertEquals(1, web.getReloadInvocations());

		button(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(HOME, intent.getDataString());

		button(4).performClick();
		assertTrue(browser.isFinishing());
	}
}
