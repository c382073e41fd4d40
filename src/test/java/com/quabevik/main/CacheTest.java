/*
 * Exercises AdFileStore, ImageDownloader and BannerImageView directly, plus the cache cleanup that
 * a new QuabevikBannerAd runs. setUp calls AdFileStore.init with the Activity, so every test can
 * use getInstance at once. banner(names) builds creatives in code, which lets BannerImageView run
 * without any config.
 */
package com.quabevik.main;

import static com.quabevik.TestDevice.config;
import static com.quabevik.TestDevice.file;
import static com.quabevik.TestDevice.requests;
import static com.quabevik.TestDevice.runFor;
import static com.quabevik.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quabevik.TestDevice;
import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.ImageDownloader;
import com.quabevik.model.AdBanner;
import com.quabevik.model.AdCreative;
import com.quabevik.view.BannerImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 and 9: creative resources and the cleanup of the cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Long so that days * DAY is computed in long: 40 days is 3,456,000,000 ms, which is past the
	 * int range.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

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

	/**
	 * Starts a banner for the single-banner config 2001 without attaching it to the Activity, and
	 * returns the list its load callback fills.
	 */
	private List<Object> loadFullConfigBanner() {
		QuabevikBannerAd banner = new QuabevikBannerAd(activity, "2001");
		List<Object> loaded = new ArrayList<Object>();
		banner.setLoadOverCallback(loaded::add);
		return loaded;
	}

	/**
	 * The first load must leave full31.png in the folder named by that hex string and no
	 * full31.zip. A second banner must then need no new download, so only one request for
	 * full31.zip is recorded.
	 */
	@Test
	public void aCreativeZipIsFetchedOnceUnzippedUnderItsMd5AndThenReadFromTheCache() throws Exception {
		List<Object> first = loadFullConfigBanner();
		assertTrue(waitFor(() -> first.size() == 1, 10));
		assertTrue(new File(file("2001/a1087c91e31abc84a1552735e6fb9363"), "full31.png").isFile());
		assertFalse(file("2001/full31.zip").exists());

		List<Object> second = loadFullConfigBanner();
		assertTrue(waitFor(() -> second.size() == 1, 10));
		assertEquals(1, requests("full31.zip"));
	}

	/**
	 * Each creative's md5 text, zip URL and click URL are built from its name, so views built from
	 * the same name want the same download.
	 */
	private AdBanner banner(String... names) {
		AdBanner banner = new AdBanner();
		for (String name : names) {
			AdCreative creative = new AdCreative();
			creative.setMd5("md5-" + name);
			creative.setSrc("http://cdn.adserver.example/" + name + ".zip");
			creative.setClickUrl("http://www.adserver.example/" + name, activity);
			banner.addCreative(creative);
		}
		return banner;
	}

	/**
	 * Three views wait on two zips, two of them on banner12. All three callbacks must fire, while
	 * banner12.zip is fetched only once.
	 */
	@Test
	public void everyViewWaitingForADownloadGetsItsImage() throws Exception {
		List<Object> loaded = new ArrayList<Object>();
		new BannerImageView(activity, banner("banner11"), "3001", loaded::add);
		new BannerImageView(activity, banner("banner12"), "3001", loaded::add);
		new BannerImageView(activity, banner("banner12"), "3001", loaded::add);

		assertTrue(waitFor(() -> loaded.size() == 3, 10));
		assertEquals(1, requests("banner12.zip"));
	}

	/**
	 * The test expects missing.zip to be absent from the served folder. The server then answers
	 * 404, and the downloader's callback must receive false once.
	 */
	@Test
	public void aFailedDownloadIsReported() throws Exception {
		List<Object> results = new ArrayList<Object>();
		ImageDownloader.getInstance().setCallback(results::add);
		ImageDownloader.getInstance().download("http://cdn.adserver.example/missing.zip", "3003", "md5");

		assertTrue(waitFor(() -> results.size() == 1, 5));
		assertEquals(false, results.get(0));
	}

	/**
	 * Counts this process's open descriptors through /proc/self/fd, which exists on Linux, before
	 * and after 50 reads and 50 openStream calls. Fewer than 20 new ones leaves room for
	 * descriptors opened elsewhere.
	 */
	@Test
	public void readingCachedFilesLeavesNoFileOpen() throws Exception {
		AdFileStore store = AdFileStore.getInstance();
		store.writeText("3004", "layout.json", "{}");
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			assertEquals("{}", store.readText("3004", "layout.json"));
			store.openStream("3004", "layout.json");
		}
		assertTrue(new File("/proc/self/fd").list().length - open < 20);
	}

	/**
	 * Each round sets up a two-creative view with randomMode off and then on, idles the main
	 * looper, clicks it and records the mode with the opened URL. Over 40 views exactly three
	 * entries are expected: banner11 alone with the mode off, and both creatives with it on.
	 */
	@Test
	public void theFirstCreativeIsShownUnlessTheRandomModeIsSet() throws Exception {
		Set<String> opened = new HashSet<String>();
		for (int i = 0; i < 20; i++) {
			for (boolean randomMode : new boolean[] {false, true}) {
				BannerImageView view = new BannerImageView(activity, banner("banner11", "banner12"), "3002");
				view.setup(null, randomMode);
				shadowOf(Looper.getMainLooper()).idle();
				view.performClick();
				opened.add(randomMode + " " + shadowOf(activity).getNextStartedActivity().getStringExtra("URLADDRESS"));
			}
		}
		assertEquals(3, opened.size());
		assertTrue(opened.contains("false http://www.adserver.example/banner11"));
	}

	/**
	 * Creates an empty file under the cache root and sets its modification time back by days, the
	 * age the cleanup is expected to judge.
	 */
	private static File aged(String path, int days) throws Exception {
		File file = file(path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		file.setLastModified(System.currentTimeMillis() - days * DAY);
		return file;
	}

	/**
	 * With dropcache 30 and delrescachelast six days ago, a new banner must keep a 40-day-old
	 * file. With the stamp at eight days and readLogServerTime zeroed, the old png must go and the
	 * 10-day-old one stay. solutionlog_9, a .json file and a file under cache must survive though
	 * they are 40 days old.
	 */
	@Test
	public void filesOlderThanDropcacheAreDeletedAtMostOnceInSevenDays() throws Exception {
		config("1201", "1001", c -> c.getJSONObject("sys").put("dropcache", 30));
		File old = aged("1201/old.png", 40);
		File recent = aged("1201/recent.png", 10);
		File[] kept = {aged("1201/solutionlog_9", 40), aged("1201/old.json", 40), aged("cache/old.png", 40)};
		AdFileStore.getInstance().writeText("sysdata", "delrescachelast", "" + (System.currentTimeMillis() - 6 * DAY));

		new QuabevikBannerAd(activity, "1201");
		assertTrue(waitFor(() -> file("1201/layout.json").exists(), 10));
		runFor(1);
		assertTrue(old.exists());

		AdFileStore.getInstance().writeText("sysdata", "delrescachelast", "" + (System.currentTimeMillis() - 8 * DAY));
		ReflectionHelpers.setStaticField(QuabevikBannerAd.class, "readLogServerTime", 0L);
		new QuabevikBannerAd(activity, "1201");
		assertTrue(waitFor(() -> !old.exists(), 10));
		assertTrue(recent.exists());
		for (File file : kept) {
			assertTrue(file.getPath(), file.exists());
		}
	}
}
