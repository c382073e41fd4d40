/*
 * Tests the SDK's two mediation adapters as the mediation SDK drives them, against the local ad
 * server set up by TestDevice. The adapter helper builds an adapter reflectively from a config, a
 * ration and a listener that turns each callback into a string in events. Each test calls
 * handle(), then either polls events with waitFor or advances the main looper by an adapter
 * timeout. tearDown releases the full-screen ad singleton and then stops the server.
 */
package com.adsmogo.adapters.sdk;

import static com.quabevik.TestDevice.config;
import static com.quabevik.TestDevice.group;
import static com.quabevik.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoCoreListener;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.quabevik.TestDevice;
import com.quabevik.main.QuabevikBannerAd;
import com.quabevik.main.QuabevikFullAd;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 and 12: both adapters loaded as the mediation SDK loads them. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

	/**
	 * Synchronized because the test thread reads it while adapter callbacks add to it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;
	/** Adapters hold their config weakly, as the mediation SDK keeps it: the test keeps it here. */
	private final List<AdsMogoConfigInterface> configs = new ArrayList<AdsMogoConfigInterface>();

	@Before
	public void setUp() throws Exception {
		TestDevice.setUp();
		activity = TestDevice.activity();
	}

	@After
	public void tearDown() {
		QuabevikFullAd.getInstance().release();
		TestDevice.tearDown();
	}

	/** An adapter of the given kind, as the mediation SDK hands it its config, ration and listener. */
	private <T extends AdsMogoAdapter> T adapter(Class<T> kind, String name, String key, int adType, boolean otherSizes) throws Exception {
		WeakReference<Activity> activityReference = new WeakReference<Activity>(activity);
		AdsMogoConfigInterface config = new AdsMogoConfigInterface() {
			public WeakReference<Activity> getActivityReference() { return activityReference; }
			public AdsMogoConfigCenter getAdsMogoConfigCenter() { return new AdsMogoConfigCenter(adType); }
			public boolean getIsOtherSizes() { return otherSizes; }
		};
		configs.add(config);
		Ration ration = new Ration();
		ration.key = key;
		ration.type = 45;
		T adapter = kind.getConstructor(AdsMogoConfigInterface.class, Ration.class).newInstance(config, ration);
		adapter.setAdsMogoCoreListener(new AdsMogoCoreListener() {
			// A success records the view's simple class name, or "null", and then the type, for
			// example "banner success QuabevikBannerAd 45".
			public void requestAdSuccess(ViewGroup view, int type) { events.add(name + " success " + (view == null ? null : view.getClass().getSimpleName()) + " " + type); }
			public void requestAdFail(ViewGroup view) { events.add(name + " fail"); }
			public void playEnd() { events.add(name + " playEnd"); }
			public void ErrorPlayEnd() { events.add(name + " ErrorPlayEnd"); }
		});
		// Both adapter kinds get a splash core, which records each click as "name countClick key".
		adapter.setAdsMogoSplashCore(ration1 -> events.add(name + " countClick " + ration1.key));
		return adapter;
	}

	@Test
	public void bannerAdapterReportsTheBanner() throws Exception {
		QuabevikAdapter adapter = adapter(QuabevikAdapter.class, "banner", "{\"CID\":\"1001\"}", 2, true);
		adapter.handle();

		assertTrue(waitFor(() -> events.size() == 1, 10));
		assertEquals("banner success " + QuabevikBannerAd.class.getSimpleName() + " 45", events.get(0));
		// click() hands back the adapter's own ration object.
		assertSame(adapter.getRation(), adapter.click());
		adapter.finish();
	}

	@Test
	public void bannerAdapterFailsOnABadKeyOtherAdSizesAndTimeout() throws Exception {
		adapter(QuabevikAdapter.class, "not json", "1001", 2, true).handle();
		adapter(QuabevikAdapter.class, "no cid", "{\"ID\":\"1001\"}", 2, true).handle();
		adapter(QuabevikAdapter.class, "no other sizes", "{\"CID\":\"1001\"}", 2, false).handle();
		adapter(QuabevikAdapter.class, "not a banner", "{\"CID\":\"1001\"}", 1, true).handle();
		adapter(QuabevikAdapter.class, "timeout", "{\"CID\":\"9201\"}", 2, true).handle();

		// The first three adapters have already reported during handle(), before the looper runs.
		// "not a banner" has reported nothing even after the timeout, and "timeout" reports only
		// once the looper clock passes TIMEOUT_MILLIS.
		assertEquals(Arrays.asList("not json fail", "no cid fail", "no other sizes fail"), events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.TIMEOUT_MILLIS));
		assertEquals(Arrays.asList("not json fail", "no cid fail", "no other sizes fail", "timeout fail"), events);
	}

	@Test
	public void splashAdapterShowsEndsAndCountsOnlyTheFirstClick() throws Exception {
		// Serves cid 2101 as a copy of config 2001, with intval set to 1 on the option object and
		// on the first group's first banner.
		config("2101", "2001", c -> {
			c.getJSONObject("option").put("intval", 1);
			group(c, 0).getJSONArray("banner").getJSONObject(0).put("intval", 1);
		});
		QuabevikSplashAdapter adapter = adapter(QuabevikSplashAdapter.class, "splash", "{\"CID\":\"2101\"}", 2, true);
		adapter.handle();

		assertTrue(waitFor(() -> events.size() == 1, 10));
		// The full-screen container is read from the singleton's quabevikFull field, and its first
		// child takes the clicks.
		ViewGroup fullAd = ReflectionHelpers.getField(QuabevikFullAd.getInstance(), "quabevikFull");
		fullAd.getChildAt(0).performClick();
		fullAd.getChildAt(0).performClick();
		// Two clicks must yield one countClick, followed by playEnd.
		assertTrue(waitFor(() -> events.size() == 3, 5));
		assertEquals(Arrays.asList("splash success null 108", "splash countClick {\"CID\":\"2101\"}", "splash playEnd"), events);
	}

	@Test
	public void splashAdapterFailsOnABadKeyAndEndsInErrorOnTimeout() throws Exception {
		adapter(QuabevikSplashAdapter.class, "not json", "2001", 2, true).handle();
		adapter(QuabevikSplashAdapter.class, "timeout", "{\"CID\":\"9202\"}", 2, true).handle();

		assertEquals(Arrays.asList("not json fail"), events);
		// A splash timeout ends with ErrorPlayEnd rather than a fail, after SPLASH_TIMEOUT_MILLIS
		// of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.SPLASH_TIMEOUT_MILLIS));
		assertEquals(Arrays.asList("not json fail", "timeout ErrorPlayEnd"), events);
	}
}
