/*
 * Runs the SDK end to end on a Robolectric device against a local ad server started from a folder.
 * The test grants phone-state access and sets a Wi-Fi network, then builds ExampleActivity, whose
 * onCreate places a QuabevikBannerAd and initialises the QuabevikFullAd singleton, and pumps the
 * main looper for twelve seconds. It then builds a QuabevikAdapter and a QuabevikSplashAdapter
 * that share one config, and lets them run for six more seconds. Every callback, from the app's
 * listeners and from Core, is printed with a "[host]" prefix. The run ends by finishing the
 * adapters, releasing the banner and stopping the server.
 */
package com.quabevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.adsmogo.adapters.AdsMogoCoreListener;
import com.adsmogo.adapters.sdk.QuabevikAdapter;
import com.adsmogo.adapters.sdk.QuabevikSplashAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.splash.AdsMogoSplashCore;
import com.quabevik.main.AdListener;
import com.quabevik.main.FullAdListener;
import com.quabevik.main.QuabevikBannerAd;
import com.quabevik.main.QuabevikFullAd;

import adserver.AdServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK in its hosts: an app (Robolectric plays the device) that places a rotating banner and
 * starts the full-screen ad, then the mediation SDK's part, which loads both adapters. The ads come
 * from the ad-server stand-in, serving the folder given as -Dfolder (example/adserver), with the
 * banner's cid -Dbanner (1001) and the full-screen ad's -Dfull (2001).
 */
@RunWith(RobolectricTestRunner.class)
public class QuabevikExample {

	/** The app: a banner with an AdListener, and the full-screen ad with a FullAdListener. */
	public static class ExampleActivity extends Activity {
		/**
		 * Kept in a field so the test can release the banner after the adapters finish.
		 */
		QuabevikBannerAd banner;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The banner's cid comes from -Dbanner and falls back to 1001.
			banner = new QuabevikBannerAd(this, System.getProperty("banner", "1001"));
			banner.setAdListener(new AdListener() {
				public void onReceiveAd(QuabevikBannerAd bannerView) { print("banner onReceiveAd"); }
				public void onReceiveFailed(QuabevikBannerAd bannerView) { print("banner onReceiveFailed"); }
				public void onClickAd() { print("banner onClickAd"); }
				public void onSwitchAd() { print("banner onSwitchAd"); }
			});
			// The banner is the whole content view, so it is in the window once setup() has run
			// onCreate.
			setContentView(banner);

			// The full-screen ad is a process-wide singleton. It is initialised here with this
			// activity and the -Dfull cid, before its listener is set.
			QuabevikFullAd.getInstance().init(this, System.getProperty("full", "2001"));
			QuabevikFullAd.getInstance().setFullAdListener(new FullAdListener() {
				public void onShowFullAd() { print("full-screen ad onShowFullAd"); }
				public void onDismissFullAd() { print("full-screen ad onDismissFullAd"); }
				public void onClickFullAd() { print("full-screen ad onClickFullAd"); }
			});
		}
	}

	@Test
	public void run() throws Exception {
		// The server serves ad configs and creatives from the -Dfolder directory and records each
		// request, and these are counted at the end.
		AdServer server = AdServer.start(new File(System.getProperty("folder", "example/adserver")));

		// The device as a user's would be: on Wi-Fi, the phone state readable.
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the hidden type-name field so that getTypeName reports WIFI, as it would on a real
		// Wi-Fi connection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		print("the app places the banner and starts the full-screen ad");
		// setup() drives the create, start, resume and visible steps, so onCreate has placed both
		// ads before get() returns.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Twelve seconds of looper time let the SDK's background work post its results to the main
		// thread.
		runFor(12);

		print("the mediation SDK loads the banner adapter and the splash adapter");
		WeakReference<Activity> activityReference = new WeakReference<Activity>(activity);
		// One config serves both adapters. It hands out the activity only through a WeakReference,
		// so the local variable activity keeps it reachable for the run.
		AdsMogoConfigInterface config = new AdsMogoConfigInterface() {
			public WeakReference<Activity> getActivityReference() { return activityReference; }
			// Builds a new config center on each call, always with 2.
			public AdsMogoConfigCenter getAdsMogoConfigCenter() { return new AdsMogoConfigCenter(2); }
			public boolean getIsOtherSizes() { return true; }
		};
		// Both adapters get the same cids the app uses, wrapped by ration().
		QuabevikAdapter bannerAdapter = new QuabevikAdapter(config, ration(System.getProperty("banner", "1001")));
		bannerAdapter.setAdsMogoCoreListener(new Core("banner adapter"));
		// handle() starts the banner adapter's request, and its results arrive on Core.
		bannerAdapter.handle();
		QuabevikSplashAdapter splashAdapter = new QuabevikSplashAdapter(config, ration(System.getProperty("full", "2001")));
		splashAdapter.setAdsMogoCoreListener(new Core("splash adapter"));
		AdsMogoSplashCore splashCore = new AdsMogoSplashCore() {
			public void countClick(Ration ration) { print("splash adapter countClick " + ration.key); }
		};
		// The splash core is set before handle(), so it is already in place when the splash
		// adapter runs.
		splashAdapter.setAdsMogoSplashCore(splashCore);
		splashAdapter.handle();
		// Six more seconds let the adapters' requests finish and report.
		runFor(6);

		// Teardown runs in this order: the adapters first, then the app's banner, and the server
		// last so its request list is complete when counted.
		bannerAdapter.finish();
		splashAdapter.finish();
		activity.banner.release();
		server.stop();
		print("the ad server had " + server.requests.size() + " requests");
	}

	/**
	 * Builds the ration an adapter reads. The key is a JSON object holding the cid under "CID", so
	 * cid 1001 gives {"CID":"1001"}, and the type is 45.
	 */
	private static Ration ration(String cid) {
		Ration ration = new Ration();
		ration.key = "{\"CID\":\"" + cid + "\"}";
		ration.type = 45;
		return ration;
	}

	/** The mediation SDK's listener, which prints what an adapter reports. */
	private static class Core implements AdsMogoCoreListener {
		private final String name;

		/**
		 * name prefixes every printed event, so the reports of the two adapters can be told apart.
		 */
		Core(String name) {
			this.name = name;
		}

		public void requestAdSuccess(ViewGroup adView, int rationType) { print(name + " requestAdSuccess " + rationType); }
		public void requestAdFail(ViewGroup adView) { print(name + " requestAdFail"); }
		public void playEnd() { print(name + " playEnd"); }
		public void ErrorPlayEnd() { print(name + " ErrorPlayEnd"); }
	}

	/** Runs the main looper, its clock kept with the real one, while the SDK's threads work. */
	private static void runFor(int seconds) throws InterruptedException {
		// Runs seconds*10 steps of 100 ms each. runFor(12) does 120 steps, which advance the
		// paused main looper 12 s while about 12 s of real time passes for the SDK's other
		// threads.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static void print(String line) {
		System.out.println("[host] " + line);
	}
}
