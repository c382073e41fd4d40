/*
 * Gives each test a fresh SDK and device. setUp clears the SDK's singletons and caches by
 * reflection, grants phone-state access and puts the device on Wi-Fi. It then copies
 * example/adserver into a temp folder and starts the ad server on that copy. Tests edit served
 * configs with config and group, count server requests with requests, and drive the paused main
 * looper with waitFor and runFor. tearDown stops the server that setUp started.
 */
package com.quabevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.DeviceUtils;
import com.quabevik.cache.ImageCache;
import com.quabevik.cache.LogSender;
import com.quabevik.main.QuabevikBannerAd;
import com.quabevik.main.QuabevikFullAd;
import com.quabevik.view.BannerImageView;

import adserver.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the tests run the SDK on: a fresh SDK state, Wi-Fi, the phone state readable, and the
 * ad-server stand-in serving a copy of the sample configs and creatives of example/adserver.
 */
public final class TestDevice {

	/**
	 * Changes a parsed config in place before config writes it back.
	 */
	public interface Edit {
		void apply(JSONObject config) throws Exception;
	}

	public static AdServer server;
	public static File folder;

	public static void setUp() throws Exception {
		// Each of these classes keeps a static instance, which is nulled so that the previous
		// test's object is not reused.
		for (Class<?> type : new Class<?>[] {AdFileStore.class, ImageCache.class, LogSender.class, QuabevikFullAd.class}) {
			ReflectionHelpers.setStaticField(type, "instance", null);
		}
		// The operator cache, readLogServerTime and BannerImageView's static waiting list are also
		// reset. This keeps a view left waiting by an earlier test from being retried by this
		// test's downloads.
		ReflectionHelpers.setStaticField(DeviceUtils.class, "operatorType", null);
		ReflectionHelpers.setStaticField(QuabevikBannerAd.class, "readLogServerTime", 0L);
		((ArrayList<?>) ReflectionHelpers.getStaticField(BannerImageView.class, "waiting")).clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		online(true);
		// Working on a copy keeps config() edits out of the sample folder.
		folder = Files.createTempDirectory("adserver").toFile();
		for (File file : new File("example/adserver").listFiles()) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
		}
		server = AdServer.start(folder);
	}

	public static void tearDown() {
		server.stop();
	}

	/**
	 * Passing false clears the active network, so the device reads as offline.
	 */
	public static void online(boolean online) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? wifi : null);
	}

	/** Serves under cid the sample config base (1001: "box", 2001: "full") changed by edit. */
	public static void config(String cid, String base, Edit edit) throws Exception {
		// For example, config("2101", "2001", edit) reads 2001.json, applies edit, and writes
		// 2101.json in the served folder.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(folder, base + ".json").toPath())));
		edit.apply(config);
		Files.write(new File(folder, cid + ".json").toPath(), config.toString().getBytes());
	}

	public static JSONObject group(JSONObject config, int index) throws Exception {
		// Groups sit under "box" in banner configs and under "full" otherwise.
		return config.getJSONArray(config.has("box") ? "box" : "full").getJSONObject(index);
	}

	public static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static int requests(String part) {
		int count = 0;
		// The list is iterated under its own lock so that concurrent additions cannot break the
		// loop.
		synchronized (server.requests) {
			for (String request : server.requests) {
				// Counts requests that contain part as a substring, so one part can match several
				// requests.
				count += request.contains(part) ? 1 : 0;
			}
		}
		return count;
	}

	/** Runs the main looper, its clock kept with the real one, until condition holds. */
	public static boolean waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
		// The deadline is in real time. A condition that is already true returns true without
		// running the looper.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Each pass advances the looper 50 ms and sleeps 50 ms, so both posted work and other
			// threads make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return true;
	}

	public static void runFor(double seconds) throws InterruptedException {
		// The condition never holds, so this always runs for the full time.
		waitFor(() -> false, seconds);
	}

	public static File file(String path) {
		// Resolves path under the current AdFileStore root.
		return new File(AdFileStore.getInstance().getRootDir(), path);
	}
}
