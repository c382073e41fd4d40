/*
 * Checks the selection rules on AdGroup, AdZone and BannerRotator objects built in code, with no
 * server config. group(...) gives each banner the given rank as its id and the rank's last digit
 * as its percent. The banners get a date window from 2000 to 2099, and maxPerPeriod is -1, the
 * value these tests use wherever no per-period limit should block.
 */
package com.quabevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quabevik.TestDevice;
import com.quabevik.model.AdBanner;
import com.quabevik.model.AdGroup;
import com.quabevik.model.AdZone;

import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of rotation the banner's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void setUp() throws Exception {
		TestDevice.setUp();
	}

	@After
	public void tearDown() {
		TestDevice.tearDown();
	}

	/**
	 * For example, rank 13 gives percent 3 and rank 17 gives percent 7.
	 */
	private static AdGroup group(int id, int type, int weight, int... banners) {
		AdGroup group = new AdGroup();
		group.setGroupId(id);
		group.setType(type);
		group.setWeight(weight);
		group.setMaxPerPeriod(-1);
		for (int rank : banners) {
			AdBanner banner = new AdBanner();
			banner.setBannerId(rank);
			banner.setPercent(rank % 10);
			banner.setStartTime("2000-01-01 00:00:00");
			banner.setEndTime("2099-01-01 00:00:00");
			group.addBanner(banner);
		}
		return group;
	}

	private static AdZone zone(AdGroup... groups) {
		AdZone zone = new AdZone();
		for (AdGroup group : groups) {
			zone.addGroup(group);
		}
		return zone;
	}

	/**
	 * A type 0 group with shownCount at its maxShows of 2 must be unavailable, while a type 1
	 * group must be available anyway. A showCount of 1 against a per-period max of 1 blocks within
	 * the 2-day period. Moving lastShownTime back 3 days must open a new period and reset
	 * showCount to 0. With a 60 s interval, a show 12 hours ago passes and one 30 s ago does not.
	 * recordShown on that blocked group must leave lastShownTime unchanged.
	 */
	@Test
	public void groupAvailability() {
		AdGroup group = group(1, 0, 1, 11);
		group.setMaxShows(2);
		group.shownCount = 2;
		assertFalse(group.isAvailable());
		group.setType(1);
		assertTrue("a fixed group is always available", group.isAvailable());

		group = group(1, 0, 1, 11);
		group.setPeriodSeconds(2 * 24 * 3600);
		group.setMaxPerPeriod(1);
		group.showCount = 1;
		group.lastShownTime = System.currentTimeMillis();
		assertFalse("per-period limit", group.isAvailable());
		group.lastShownTime -= 3 * DAY;
		assertTrue("a new period", group.isAvailable());
		assertEquals(0, group.showCount);

		group.setIntervalSeconds(60);
		group.lastShownTime = System.currentTimeMillis() - DAY / 2;
		group.setMaxPerPeriod(-1);
		assertTrue(group.isAvailable());
		group.lastShownTime = System.currentTimeMillis() - 30 * 1000;
		assertFalse("interval", group.isAvailable());
		long last = group.lastShownTime;
		group.recordShown();
		assertEquals(last, group.lastShownTime);
	}

	/**
	 * The random order must have 3 entries, the sum of the type 0 weights 2 and 1, so the fixed
	 * group's weight 5 adds none. Group 1 fills 2 of those ranks, rank 3 gives null, and only a
	 * zone with a fixed group has a fixed banner.
	 */
	@Test
	public void groupsAndBannersArePickedByWeight() {
		AdGroup fixed = group(3, 1, 5, 31);
		AdZone zone = zone(group(1, 0, 2, 11), group(2, 0, 1, 21), fixed);

		int ones = 0;
		for (int rank = 0; rank < 3; rank++) {
			ones += zone.pickGroup(rank).getGroupId() == 1 ? 1 : 0;
		}
		assertEquals(2, ones);
		assertEquals(3, zone.getRandomOrder().size());
		assertNull(zone.pickGroup(3));
		assertSame(fixed.getBanner(0), zone.getFixedBanner());
		assertNull(zone(group(1, 0, 2, 11)).getFixedBanner());

		// Weight 50 split between percents 3 and 7; an unweighted group gets what is left of 100.
		Vector ranks = zone(group(1, 0, 50, 13, 17), group(2, 0, 0, 21)).buildRotation();
		assertEquals(15, Collections.frequency(ranks, 13));
		assertEquals(35, Collections.frequency(ranks, 17));
		assertEquals(50, Collections.frequency(ranks, 21));
	}

	/**
	 * nextAd must first give the type 0 group's banner and stamp its lastShownTime, then the fixed
	 * banner once that group has reached maxShows. At switchPercent 30, listenerSwitch must call
	 * onSwitchAd in exactly 30 of 100 calls. At 100 it must call it for the type 0 banner but not
	 * the fixed one, giving 30 + 1 = 31. At 0 it must not call it.
	 */
	@Test
	public void theRotatorFallsBackToTheFixedBannerAndSwitchesByPercent() throws Exception {
		QuabevikBannerAd banner = new QuabevikBannerAd(TestDevice.activity(), "none");
		banner.finishBanner();
		AdGroup group = group(1, 0, 1, 11);
		AdGroup fixed = group(2, 1, 0, 21);
		BannerRotator rotator = new BannerRotator(banner, zone(group, fixed));
		banner.isThreadViewFlipperTrunRun = false;

		assertSame(group.getBanner(0), rotator.nextAd());
		assertTrue(group.lastShownTime > 0);
		group.setMaxShows(1);
		group.shownCount = 1;
		assertSame(fixed.getBanner(0), rotator.nextAd());

		int[] switches = {0};
		banner.setAdListener(new AdListener() {
			public void onReceiveAd(QuabevikBannerAd view) { }
			public void onReceiveFailed(QuabevikBannerAd view) { }
			public void onClickAd() { }
			public void onSwitchAd() { switches[0]++; }
		});
		banner.adbox = zone(group, fixed);
		banner.adbox.setSwitchPercent(30);
		for (int i = 0; i < 100; i++) {
			banner.listenerSwitch(group.getBanner(0));
		}
		assertEquals("30 of 100", 30, switches[0]);
		banner.adbox.setSwitchPercent(100);
		banner.listenerSwitch(fixed.getBanner(0));
		banner.listenerSwitch(group.getBanner(0));
		assertEquals("all, but none for the fixed group", 31, switches[0]);
		banner.adbox.setSwitchPercent(0);
		banner.listenerSwitch(group.getBanner(0));
		assertEquals(31, switches[0]);
	}
}
