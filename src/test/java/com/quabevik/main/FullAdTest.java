/*
 * Drives the QuabevikFullAd singleton as an app does: init with the Activity and a cid, then a
 * listener that records show, dismiss and click. The instance outlives each test, so tearDown
 * releases it before TestDevice.tearDown. setUp derives 2101 from 2001 with intval 1 in option and
 * on the first banner, and the tests then expect a show to end after about a second.
 */
package com.quabevik.main;

import static com.quabevik.TestDevice.config;
import static com.quabevik.TestDevice.group;
import static com.quabevik.TestDevice.requests;
import static com.quabevik.TestDevice.runFor;
import static com.quabevik.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quabevik.TestDevice;
import com.quabevik.cache.AdFileStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: the full-screen ad started as an app starts it. */
@RunWith(RobolectricTestRunner.class)
public class FullAdTest {

	/**
	 * Synchronized, as callbacks may be added while waitFor's conditions read the list on another
	 * thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestDevice.setUp();
		activity = TestDevice.activity();
		config("2101", "2001", c -> {
			c.getJSONObject("option").put("intval", 1);
			group(c, 0).getJSONArray("banner").getJSONObject(0).put("intval", 1);
		});
	}

	@After
	public void tearDown() {
		QuabevikFullAd.getInstance().release();
		TestDevice.tearDown();
	}

	private void start(String cid) {
		QuabevikFullAd.getInstance().init(activity, cid);
		QuabevikFullAd.getInstance().setFullAdListener(new FullAdListener() {
			public void onShowFullAd() { events.add("show"); }
			public void onDismissFullAd() { events.add("dismiss"); }
			public void onClickFullAd() { events.add("click"); }
		});
	}

	/**
	 * The test expects show once the image loads and fslast in sysdata written as a 13-digit
	 * millisecond time. It then expects dismiss no sooner than 1000 ms after show, with no other
	 * event between.
	 */
	@Test
	public void showsOnceItsImageLoadedAndDismissesItselfAfterIntval() throws Exception {
		start("2101");

		assertTrue(waitFor(() -> events.contains("show"), 10));
		long shown = System.currentTimeMillis();
		assertTrue(AdFileStore.getInstance().readText("sysdata", "fslast").matches("\\d{13}"));
		assertTrue(waitFor(() -> events.contains("dismiss"), 5));
		assertTrue(System.currentTimeMillis() - shown >= 1000);
		assertEquals(Arrays.asList("show", "dismiss"), events);
	}

	/**
	 * 2102 has showintval 3600 with fslast set to now, and 2103 has imgtimeout 0. Both must still
	 * load and send their count line, yet neither may raise show within half a second after.
	 */
	@Test
	public void notShownBeforeShowintvalHasPassedNorAfterImgtimeout() throws Exception {
		config("2102", "2001", c -> group(c, 0).put("showintval", 3600));
		config("2103", "2001", c -> c.getJSONObject("sys").put("imgtimeout", 0));
		AdFileStore.init(activity);
		AdFileStore.getInstance().writeText("sysdata", "fslast", "" + System.currentTimeMillis());

		start("2102");
		// The image has loaded once its count is sent.
		assertTrue(waitFor(() -> requests(" 2102,3,31,1") == 1, 10));
		QuabevikFullAd.getInstance().release();
		start("2103");
		assertTrue(waitFor(() -> requests(" 2103,3,31,1") == 1, 10));
		runFor(0.5);
		assertEquals(Collections.emptyList(), events);
	}

	/**
	 * No wait follows release, so dismiss must already be recorded when release returns.
	 */
	@Test
	public void releaseEndsItEarly() throws Exception {
		start("2001");
		assertTrue(waitFor(() -> events.contains("show"), 10));

		QuabevikFullAd.getInstance().release();

		assertEquals(Arrays.asList("show", "dismiss"), events);
	}

	/**
	 * Right after an early release, a second init of 2101 must get a show that lasts its whole
	 * intval. 900 ms leaves 100 ms of margin under the 1000 ms intval, against timing jitter.
	 */
	@Test
	public void initAtOnceAfterReleaseShowsForItsWholeIntval() throws Exception {
		start("2101");
		assertTrue(waitFor(() -> events.contains("show"), 10));
		QuabevikFullAd.getInstance().release();
		events.clear();

		// The last ticker is still asleep.
		start("2101");
		assertTrue(waitFor(() -> events.contains("show"), 10));
		long shown = System.currentTimeMillis();
		assertTrue(waitFor(() -> events.contains("dismiss"), 5));
		assertTrue(System.currentTimeMillis() - shown >= 900);
	}

	/**
	 * Clicking the first child of the full-screen view must open QuabevikBrowser on landing 31
	 * with u=, and report click without a dismiss.
	 */
	@Test
	public void clickOpensTheClickUrlAndCallsOnClickFullAd() throws Exception {
		start("2001");
		assertTrue(waitFor(() -> events.contains("show"), 10));

		QuabevikFullAd.getInstance().quabevikFull.getChildAt(0).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuabevikBrowser.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("URLADDRESS").startsWith("http://www.adserver.example/landing/31?u="));
		assertEquals(Arrays.asList("show", "click"), events);
	}
}
