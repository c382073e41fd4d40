/*
 * Drives QuabevikBannerAd inside an Activity and judges it only from outside: listener events, the
 * requests the server has recorded, and files under AdFileStore. Each test gets a fresh device and
 * Activity from TestDevice and builds banners with banner(cid), which logs every callback into
 * events. Loading, rotation and reporting finish later than the call that starts them, so every
 * check polls with waitFor or runFor. config(newCid, baseCid, edit) gives a single test a variant
 * of an existing cid's config with one field changed.
 */
package com.quabevik.main;

import static com.quabevik.TestDevice.config;
import static com.quabevik.TestDevice.file;
import static com.quabevik.TestDevice.group;
import static com.quabevik.TestDevice.requests;
import static com.quabevik.TestDevice.runFor;
import static com.quabevik.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quabevik.TestDevice;
import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.DeviceUtils;
import com.quabevik.view.BannerImageView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2, 4, 6, 7 and 10: the banner placed in an Activity, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

	/**
	 * Synchronized because callbacks may add to it while waitFor's conditions read it from another
	 * thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestDevice.setUp();
		activity = TestDevice.activity();
	}

	@After
	public void tearDown() {
		TestDevice.tearDown();
	}

	/**
	 * Installs a listener that appends one event name per callback and makes the banner the
	 * Activity's content view, so it is attached as an app would place it; count then tallies the
	 * names.
	 */
	private QuabevikBannerAd banner(String cid) {
		QuabevikBannerAd banner = new QuabevikBannerAd(activity, cid);
		banner.setAdListener(new AdListener() {
			public void onReceiveAd(QuabevikBannerAd view) { events.add("receive"); }
			public void onReceiveFailed(QuabevikBannerAd view) { events.add("failed"); }
			public void onClickAd() { events.add("click"); }
			public void onSwitchAd() { events.add("switch"); }
		});
		activity.setContentView(banner);
		return banner;
	}

	private int count(String event) {
		return Collections.frequency(events, event);
	}

	/**
	 * A BannerImageView whose drawable is still null is still waiting for its image, so it counts
	 * as not shown.
	 */
	private static boolean imageShown(View view) {
		return view instanceof BannerImageView && ((BannerImageView) view).getDrawable() != null;
	}

	/**
	 * Cid 1001 is a rotating box config. The test expects exactly one config GET carrying c=1001,
	 * then at least two onSwitchAd calls ending on a view that has an image, and the config cached
	 * as 1001/layout.json.
	 */
	@Test
	public void boxConfigRotatesBannersAndCountsShows() throws Exception {
		QuabevikBannerAd banner = banner("1001");

		assertTrue(waitFor(() -> count("receive") == 1, 10));
		assertTrue(requests("GET http://m.adserver.example/m?") == 1 && requests("c=1001") == 1);
		assertTrue(waitFor(() -> count("switch") >= 2 && imageShown(banner.viewFlipper.getCurrentView()), 10));
		assertTrue(file("1001/layout.json").length() > 0);
		// solutionlog_1 must hold three semicolon-separated numbers: a count of at least 1 with no
		// leading zero, then any number, then 13 digits, the width System.currentTimeMillis has.
		assertTrue(AdFileStore.getInstance().readText("1001", "solutionlog_1").matches("[1-9]\\d*;\\d+;\\d{13}"));
		banner.finishBanner();
	}

	/**
	 * Cid 2001 holds a single banner. The load callback must get the same object getAdBox returns,
	 * and the banner must hold one child that shows an image.
	 */
	@Test
	public void fullConfigShowsOneBannerAndReportsItsImage() throws Exception {
		QuabevikBannerAd banner = banner("2001");
		List<Object> loaded = new ArrayList<Object>();
		banner.setLoadOverCallback(loaded::add);

		assertTrue(waitFor(() -> loaded.size() == 1, 10));
		assertSame(banner.getAdBox(), loaded.get(0));
		assertEquals(1, banner.getChildCount());
		assertTrue(imageShown(banner.getChildAt(0)));
		// A single banner sends its count at once.
		assertTrue(waitFor(() -> requests("POST http://log.adserver.example/r?") == 1, 5));
		// The leading space matches the body right after the URI, because the recorded text is
		// method, URI and body joined by spaces.
		assertEquals(1, requests(" 2001,3,31,1"));
	}

	/**
	 * The current flipper view is clicked after finishBanner. The test expects QuabevikBrowser to
	 * start with URLADDRESS set to landing 11 or 12 plus u= and the device id, and onClickAd to
	 * fire once.
	 */
	@Test
	public void clickOpensTheClickUrlInTheBrowser() throws Exception {
		QuabevikBannerAd banner = banner("1001");
		assertTrue(waitFor(() -> banner.viewFlipper != null && imageShown(banner.viewFlipper.getCurrentView()), 10));
		banner.finishBanner();

		banner.viewFlipper.getCurrentView().performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuabevikBrowser.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("URLADDRESS").matches(
				"http://www\\.adserver\\.example/landing/1[12]\\?u=" + DeviceUtils.getDeviceId(activity)));
		assertEquals(1, count("click"));
	}

	/**
	 * With loginterval 0 in sys, the test expects a POST within seconds, showTimeHashMap emptied
	 * after the OK answer, and a GET to the track URL.
	 */
	@Test
	public void showCountsArePostedAndDroppedOnOkAndTracksPinged() throws Exception {
		config("1101", "1001", c -> c.getJSONObject("sys").put("loginterval", 0));
		QuabevikBannerAd banner = banner("1101");

		assertTrue(waitFor(() -> requests("POST http://log.adserver.example/r?") >= 1, 10));
		banner.finishBanner();
		assertTrue(waitFor(() -> banner.showTimeHashMap.isEmpty(), 5));
		assertTrue(waitFor(() -> requests("GET http://track.adserver.example/t?b=1") >= 1, 5));
		// The list is locked while it is iterated, as a synchronized list requires, since requests
		// can still be added from the server's thread.
		synchronized (TestDevice.server.requests) {
			for (String request : TestDevice.server.requests) {
				if (request.startsWith("POST")) {
					// Every POST must carry ud= and the device id. Its last space-separated piece
					// is the body, and each body line must start with 1101 and have 11 or 12 as
					// its third field.
					assertTrue(request, request.contains("ud=" + DeviceUtils.getDeviceId(activity))
							&& request.substring(request.lastIndexOf(' ') + 1).matches("(1101,1,1[12],\\d+\\n?)+"));
				}
			}
		}
	}

	/**
	 * The log URL points at local port 1, where no OK answer is expected. After a track ping and
	 * one more second, showTimeHashMap must still hold its counts.
	 */
	@Test
	public void countsStayWhenTheReportUrlDoesNotAnswerOk() throws Exception {
		config("1102", "1001", c -> c.getJSONObject("sys").put("loginterval", 0).put("logserverurl", "http://127.0.0.1:1/r?"));
		QuabevikBannerAd banner = banner("1102");

		assertTrue(waitFor(() -> requests("GET http://track.adserver.example/t?b=1") >= 1, 10));
		banner.finishBanner();
		runFor(1);
		assertFalse(banner.showTimeHashMap.isEmpty());
	}

	/**
	 * Cid 1001's config is written straight into the cache as layout.json before the device goes
	 * offline. The banner must still rotate from that copy and send nothing to the config, log or
	 * track hosts. It must leave its counts in serverlog/log and exactly one track URL in a file
	 * under loglistener.
	 */
	@Test
	public void offlineTheCachedConfigIsUsedAndLogsGoToFilesThenAreSentOnline() throws Exception {
		AdFileStore.init(activity);
		AdFileStore.getInstance().writeText("1001", "layout.json",
				new String(Files.readAllBytes(TestDevice.folder.toPath().resolve("1001.json"))));
		TestDevice.online(false);
		QuabevikBannerAd offline = banner("1001");

		assertTrue(waitFor(() -> count("switch") >= 1, 10));
		offline.release();
		offline.finishBanner();
		assertEquals(0, requests("m.adserver.example") + requests("POST") + requests("track.adserver.example"));
		String counts = AdFileStore.getInstance().readText("serverlog", "log");
		assertTrue(counts, counts.matches("(1001,1,1[12],1\\n)+"));
		String[] trackFiles = file("loglistener").list();
		assertEquals(1, trackFiles.length);
		assertTrue(AdFileStore.getInstance().readText("loglistener", trackFiles[0])
				.startsWith("http://track.adserver.example/t?b=1"));

		// Back online, the static readLogServerTime is zeroed by reflection before a 2001 banner
		// is made. That banner must POST exactly the saved counts, delete serverlog/log, empty
		// loglistener and send the track ping.
		TestDevice.online(true);
		ReflectionHelpers.setStaticField(QuabevikBannerAd.class, "readLogServerTime", 0L);
		banner("2001");
		// trim drops the final newline so the saved text can match inside a body. The leading
		// space ties the match to the start of the body.
		assertTrue(waitFor(() -> requests(" " + counts.trim()) == 1 && !file("serverlog/log").exists(), 10));
		assertTrue(waitFor(() -> file("loglistener").list().length == 0, 10));
		assertTrue(requests("GET http://track.adserver.example/t?b=1") >= 1);
	}

	/**
	 * Cids 9101, 1103 (its box removed) and 1104 (its first banner's bid removed) must each call
	 * onReceiveFailed once and never onReceiveAd. Within two more seconds the 9101 config must be
	 * requested exactly twice.
	 */
	@Test
	public void failedLoadsAreReportedAndRetried() throws Exception {
		config("1103", "1001", c -> c.remove("box"));
		config("1104", "1001", c -> group(c, 0).getJSONArray("banner").getJSONObject(0).remove("bid"));
		banner("9101");
		banner("1103");
		banner("1104");

		assertTrue(waitFor(() -> count("failed") == 3, 15));
		assertTrue(waitFor(() -> requests("c=9101&") == 2, 2));
		assertEquals(0, count("receive"));
	}

	/**
	 * Variant 1106 keeps only the first box entry, with showcycle of one day and showintval 2, and
	 * a solutionlog_1 stamped with the current time. The test expects one failure first and then
	 * one switch once the interval has passed.
	 */
	@Test
	public void theRotationWaitsForAGroupWhoseIntervalHasNotPassed() throws Exception {
		config("1106", "1001", c -> {
			c.getJSONArray("box").remove(1);
			group(c, 0).put("showcycle", 24 * 3600).put("showintval", 2);
		});
		AdFileStore.init(activity);
		AdFileStore.getInstance().writeText("1106", "solutionlog_1", "0;0;" + System.currentTimeMillis());
		banner("1106");

		assertTrue(waitFor(() -> count("failed") == 1, 10));
		assertTrue(waitFor(() -> count("switch") == 1, 10));
	}

	/**
	 * With loginterval 1000, hiding with GONE must stop switching, and making the banner visible
	 * again must not bring a switch within three seconds. release must then write lines that start
	 * with 1105 to serverlog/log.
	 */
	@Test
	public void hidingStopsTheRotationAndReleaseKeepsTheCounts() throws Exception {
		config("1105", "1001", c -> c.getJSONObject("sys").put("loginterval", 1000));
		QuabevikBannerAd banner = banner("1105");
		assertTrue(waitFor(() -> count("switch") >= 1, 10));

		banner.setVisibility(View.GONE);
		runFor(0.5);
		int switches = count("switch");
		banner.setVisibility(View.VISIBLE);
		runFor(3);
		assertEquals(switches, count("switch"));

		banner.release();
		String counts = AdFileStore.getInstance().readText("serverlog", "log");
		assertTrue(counts, counts.matches("(1105,1,1[12],\\d+\\n)+"));
	}
}
