/*
 * Tests the DeviceUtils, AdHelper, ScreenMetrics and AdFileStore helpers on a Robolectric
 * activity, with TestDevice's fresh state and local ad server. Each test pins a table of inputs to
 * expected outputs. These cover dialog buttons per label count, started intents, network and
 * operator codes, device id and pixel sizes, animations per transition code, query strings and
 * posts, zip extraction, and screen type codes. setUp initialises AdFileStore on the activity
 * after TestDevice.setUp has cleared its singleton. The operator cache and the proxy property are
 * reset or restored inside the test that changes them.
 */
package com.quabevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.DeviceUtils;
import com.quabevik.cache.ScreenMetrics;
import com.quabevik.util.AdHelper;
import com.quabevik.util.Flip3dAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: the public helpers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestDevice.setUp();
		activity = TestDevice.activity();
		AdFileStore.init(activity);
	}

	@After
	public void tearDown() {
		TestDevice.tearDown();
	}

	@Test
	public void alertDialogsPlaceOneToThreeButtonsElseAList() {
		List<Integer> clicks = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);
		// With no labels there is no dialog, and null is returned.
		assertNull(DeviceUtils.showAlertDialog(activity, new String[0], null, "m", listener, 0));

		// Expected buttons per label count: one label uses only the neutral button, two use
		// positive and negative, and three use all three.
		int[][] shown = {{DialogInterface.BUTTON_NEUTRAL}, {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE},
				{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}};
		for (int[] buttons : shown) {
			String[] names = Arrays.copyOf(new String[] {"a", "b", "c"}, buttons.length);
			AlertDialog dialog = (AlertDialog) DeviceUtils.showAlertDialog(activity, names, null, "m", listener, 0);
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
				boolean placed = Arrays.stream(buttons).anyMatch(b -> b == which);
				// Each of the three button slots is checked both ways: visible when expected and
				// not visible otherwise.
				assertEquals(placed, dialog.getButton(which).getVisibility() == View.VISIBLE);
			}
		}
		// Four labels no longer fit the buttons and become list items. Clicking item 3 passes 3 as
		// which to the same listener.
		DeviceUtils.showAlertDialog(activity, new String[] {"a", "b", "c", "d"}, null, null, listener, 0);
		assertArrayEquals(new CharSequence[] {"a", "b", "c", "d"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(List.of(3), clicks);
	}

	@Test
	public void smsAndShareStartTheSystemApps() {
		DeviceUtils.sendSms(activity, "10086", "hello");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("10086", sms.getStringExtra("address"));
		assertEquals("hello", sms.getStringExtra("sms_body"));

		DeviceUtils.shareText(activity, "subject", "text", new String[] {"a@example.com"}, null, null);
		// The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, so the send intent is
		// read from there.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertArrayEquals(new String[] {"a@example.com"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("text", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void networkAndOperatorTypes() {
		// Wi-Fi gives 4, and no active network gives 0.
		assertEquals(4, DeviceUtils.getNetworkType2(activity));
		TestDevice.online(false);
		assertEquals(0, DeviceUtils.getNetworkType2(activity));

		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		// The ad-server stand-in is the JVM's proxy, which reads as a wap connection.
		assertEquals(1, DeviceUtils.getNetworkType2(activity));
		String proxy = System.clearProperty("http.proxyHost");
		// Without the proxy, UMTS reads as 3, and GPRS then gives 2.
		assertEquals(3, DeviceUtils.getNetworkType2(activity));
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		assertEquals(2, DeviceUtils.getNetworkType2(activity));
		// Restores the proxy so the local ad server keeps receiving later requests.
		System.setProperty("http.proxyHost", proxy);

		String[][] operators = {{"460021234", "3"}, {"460011234", "2"}, {"460031234", "1"}, {"310260123", "4"}, {null, "5"}};
		for (String[] operator : operators) {
			// getOperatorType keeps its answer in the static operatorType, so that field is
			// cleared before each subscriber id. A null id gives 5.
			ReflectionHelpers.setStaticField(DeviceUtils.class, "operatorType", null);
			shadowOf(telephony).setSubscriberId(operator[0]);
			assertEquals(operator[1], DeviceUtils.getOperatorType(activity));
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void deviceIdAndStandardPixels() {
		// The id must be 32 lowercase hex characters and must be the same on a second call.
		String id = DeviceUtils.getDeviceId(activity);
		assertTrue(id.matches("[0-9a-f]{32}"));
		assertEquals(id, DeviceUtils.getDeviceId(activity));
		// Under the xhdpi qualifier, 12 standard pixels come back as 80.
		assertEquals(80, DeviceUtils.getStandardPixels(activity, 12));
	}

	@Test
	public void animationsByTransitionCode() {
		// The second and third arguments are the same in every case here; only the transition code
		// varies.
		Animation slide = AdHelper.createAnimation(AdHelper.MOVE_FROM_RIGHT, 160, 25);
		assertTrue(slide instanceof TranslateAnimation);
		assertEquals(2000, slide.getDuration());
		Animation fade = AdHelper.createAnimation(AdHelper.DISAPPEAR, 160, 25);
		// A fade keeps its end state through fillAfter and lasts 4000 ms, twice as long as the
		// 2000 ms slide.
		assertTrue(fade instanceof AlphaAnimation && fade.getFillAfter());
		assertEquals(4000, fade.getDuration());
		Animation flip = AdHelper.createAnimation(AdHelper.HORIZONTAL_FLIP_IN, 160, 25);
		assertTrue(flip instanceof Flip3dAnimation);
		assertEquals(500, flip.getDuration());
		// The horizontal flip in waits 500 ms before it runs, while the vertical flip out starts
		// at once.
		assertEquals(500, flip.getStartOffset());
		assertEquals(0, AdHelper.createAnimation(AdHelper.VERTICAL_FLIP_OUT, 160, 25).getStartOffset());
		// A code with no animation yields null.
		assertNull(AdHelper.createAnimation(3, 160, 25));
	}

	@Test
	public void queryStringsAndPosts() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// An empty map gives an empty string.
		assertEquals("", AdHelper.buildQueryString(params).toString());
		params.put("a", "1 2&");
		params.put("b", null);
		params.put("c", 3);
		// b and c are both left out. a's value is form-encoded: the space becomes + and & becomes
		// %26.
		assertEquals("a=1+2%26", AdHelper.buildQueryString(params).toString());

		// The local ad server answers OK and logs the call as method, URL and body, which is
		// matched here exactly once.
		assertEquals("OK", AdHelper.postRequest("http://log.adserver.example/r?x=1", "1001,1,11,1"));
		assertEquals(1, TestDevice.requests("POST http://log.adserver.example/r?x=1 1001,1,11,1"));
		// An unreachable port gives an empty string rather than an exception.
		assertEquals("", AdHelper.postRequest("http://127.0.0.1:1/r", "x"));
	}

	@Test
	public void unzipSkipsEntriesOutsideItsFolderKeepsExistingFilesAndUtf8Names() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		File zip = new File(dir, "ad.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The names cover a normal entry, one that climbs out of the target, one whose file
			// already exists, and one with non-ASCII characters.
			for (String name : new String[] {"ad/a.png", "../evil.png", "ad/kept.png", "ad/\u6a2a\u5e45.png"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		File target = new File(dir, "out");
		new File(target, "ad").mkdirs();
		// kept.png is written before extraction so the test can show that existing files are not
		// overwritten.
		Files.write(new File(target, "ad/kept.png").toPath(), "old".getBytes());

		AdHelper.unzip(zip, target.getPath());

		assertEquals("ad/a.png", new String(Files.readAllBytes(new File(target, "ad/a.png").toPath())));
		assertEquals("old", new String(Files.readAllBytes(new File(target, "ad/kept.png").toPath())));
		// evil.png would land beside the target, in dir, if the ../ entry were followed.
		assertFalse(new File(dir, "evil.png").exists());
		assertTrue(new File(target, "ad/\u6a2a\u5e45.png").isFile());
	}

	@Test
	public void screenSizeCodesAndFileNames() {
		// Columns: screen width, height, expected type code, design width, banner height. The
		// three landscape screens give the codes 18 to 20.
		int[][] screens = {{1080, 1920, 13, 1080, 160}, {720, 1280, 12, 720, 110}, {480, 800, 11, 480, 75},
				{1920, 1080, 20, 1920, 128}, {1280, 720, 19, 1280, 85}, {800, 480, 18, 854, 57}};
		for (int[] screen : screens) {
			ScreenMetrics.screenWidth = screen[0];
			ScreenMetrics.screenHeight = screen[1];
			assertEquals(screen[2], ScreenMetrics.detectScreenType());
			assertEquals(screen[3], ScreenMetrics.designWidth);
			assertEquals(screen[4], ScreenMetrics.bannerHeight);
			// An unknown type code leaves the design width set by detectScreenType unchanged.
			ScreenMetrics.setScreenType(99);
			assertEquals(screen[3], ScreenMetrics.designWidth);
		}
		ScreenMetrics.screenWidth = 720;
		ScreenMetrics.screenHeight = 1280;
		// For a 720 by 1280 screen, chooseDesignSize returns 4 and sets designHeight to 1280.
		assertEquals(4, ScreenMetrics.chooseDesignSize());
		assertEquals(1280, ScreenMetrics.designHeight);
		ScreenMetrics.setScreenType(13);
		assertEquals(160, ScreenMetrics.bannerHeight);
		ScreenMetrics.designWidth = 640;
		// With a 720-pixel screen and a design width of 640, 64 gives 72, which equals 64 × 720 /
		// 640.
		assertEquals(72, ScreenMetrics.dpToPx(64));
		assertTrue(ScreenMetrics.isPortrait());

		// getFileName trims the path, keeps the last segment, ignores a trailing slash, and
		// returns "/" unchanged.
		assertEquals("a.png", AdFileStore.getFileName(" img/ad/a.png "));
		assertEquals("b", AdFileStore.getFileName("a/b/"));
		assertEquals("/", AdFileStore.getFileName("/"));
	}
}
