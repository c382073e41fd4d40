/*
 * Loads a full-screen splash ad from the Quabevik SDK and reports its outcome to the core
 * listener. handle resolves the config interface, activity, config center and splash core,
 * returning silently if any is gone. It then reads CID from the ration key, initializes the shared
 * QuabevikFullAd, attaches a listener and starts the splash timer. Showing reports success,
 * dismissing reports play end, and the first click is counted; a timeout reports an error play end
 * instead.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;

import com.quabevik.main.QuabevikFullAd;
import com.quabevik.main.FullAdListener;
import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.splash.AdsMogoSplashCore;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * quabevik SDK Splash
 *
 */
public class QuabevikSplashAdapter extends AdsMogoAdapter
{

	private Activity activity;

	/**
	 * Lets only the first success or failure through sendResult; it is never reset.
	 */
	private boolean isSend = false;

	public QuabevikSplashAdapter(AdsMogoConfigInterface configInterface,
			Ration ration)
	{
		super(configInterface, ration);
	}

	private AdsMogoSplashCore core;

	private AdsMogoConfigInterface adsMogoConfigInterface;

	private AdsMogoConfigCenter configCenter;

	@Override
	public void handle()
	{

		L.d("AdsMOGO SDK", "quabevik splash handle");

		try
		{
			adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference
					.get();
			if (adsMogoConfigInterface == null)
				return;
			WeakReference<Activity> weak = adsMogoConfigInterface
					.getActivityReference();
			if (weak == null)
				return;
			activity = weak.get();
			if (activity == null)
				return;
			configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
			if (configCenter == null)
				return;
			// Kept so onClickFullAd can count the click.
			core = (AdsMogoSplashCore) adsmogosplashCoreReference.get();
			if (core == null)
				return;

			// A missing CID or malformed key throws here, and the catch reports failure.
			JSONObject rationJSONOb = new JSONObject(getRation().key);
			final String BANNER_ID = rationJSONOb.getString("CID");
			// QuabevikFullAd is a shared instance, and finish() releases that same instance.
			QuabevikFullAd.getInstance().init(activity, BANNER_ID);
			QuabevikFullAd.getInstance().setFullAdListener(
					new FullAdListener()
					{

						@Override
						public void onShowFullAd()
						{
							sendResult(true);
							L.d_developer("AdsMOGO SDK",
									"quabevik onShowFullAd");
						}

						@Override
						public void onDismissFullAd()
						{
							sendPlayEnd();
							L.d("AdsMOGO SDK",
									"quabevik splash onDismissFullAd");
						}

						@Override
						public void onClickFullAd()
						{
							L.d("AdsMOGO SDK", "quabevik splash onClickFullAd");
							if (core != null)
							{
								core.countClick(getRation());
								// Clearing core stops later clicks on the same ad from being
								// counted again.
								core = null;
							}
						}
					});
			startSplashTimer();

		}
		catch (Exception e)
		{
			L.e("AdsMOGO SDK", "quabevik splash err" + e);
			sendResult(false);
		}
	}

	@Override
	public void requestTimeOut()
	{
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "quabevik splash Time out");
		this.sendErrorPlayEnd();
	}

	@Override
	public Ration click()
	{
		// Returns null because clicks are counted through core in onClickFullAd.
		return null;
	}

	@Override
	public void finish()
	{
		QuabevikFullAd.getInstance().release();
		L.d("AdsMOGO SDK", "quabevik finish");
	}

	public void sendResult(boolean isSuccess)
	{
		shoutdownTimer();
		// After success the listener is kept so sendPlayEnd can deliver playEnd on dismiss; after
		// failure it is dropped.
		if (adsMogoCoreListener != null && !isSend)
		{
			if (isSuccess)
				adsMogoCoreListener.requestAdSuccess(null, 108);
			else
			{
				adsMogoCoreListener.requestAdFail(null);
				adsMogoCoreListener = null;
			}
			isSend = true;
		}

	}

	public void sendPlayEnd()
	{
		shoutdownTimer();
		if(adsMogoCoreListener!=null)
		{
			adsMogoCoreListener.playEnd();
			adsMogoCoreListener = null;
		}
	}

	public void sendErrorPlayEnd()
	{
		try
		{
			if(adsMogoCoreListener!=null)
				adsMogoCoreListener.ErrorPlayEnd();
		}
		catch (Exception e)
		{
			L.e("AdsMOGO SDK","quabevik splash "+e.getMessage() );
		}
		// Cleared even when ErrorPlayEnd throws, so no later result or playEnd reaches the
		// listener.
		adsMogoCoreListener = null;
	}
}
