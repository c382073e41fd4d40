package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quabevik.main.AdListener;
import com.quabevik.main.QuabevikBannerAd;
import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Quabevik Adapter class
 *
 */
@SuppressWarnings("unused")
public class QuabevikAdapter extends AdsMogoAdapter
{
	private AdsMogoConfigCenter configCenter;

	private AdsMogoConfigInterface adsMogoConfigInterface;

	private Activity activity;

	private QuabevikBannerAd adView;

	/**
	 * initialize QuabevikAdapter instance
	 * 
	 * @param configInterface
	 *            provides the activity and the config center
	 * @param ration
	 *            Ration Class refence include the ad informations
	 */
	public QuabevikAdapter(AdsMogoConfigInterface configInterface, Ration ration)
	{
		super(configInterface, ration);
	}

	/**
	 * this function start handle ad delegate. first of all check some value
	 * then create the banner and report the result through sendResult
	 */
	@Override
	public void handle()
	{
		// Each missing reference below makes this return without reporting any result and without
		// starting the timer.
		adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference
				.get();
		if (adsMogoConfigInterface == null)
			return;
		WeakReference<Activity> activityWeak = adsMogoConfigInterface
				.getActivityReference();
		if (activityWeak == null)
			return;
		activity = activityWeak.get();
		if (activity == null)
			return;
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
		if (configCenter == null)
			return;

		try
		{
			JSONObject rationJSONOb = new JSONObject(getRation().key);
			final String BANNER_ID = rationJSONOb.getString("CID");
			// Only ad type 2 goes on. Any other type returns before the timer starts, so no result
			// and no timeout are ever reported.
			if (configCenter.getAdType() != 2)
				return;
			// The timer starts before the view exists, so requestTimeOut can still report if the
			// SDK never calls back.
			startTimer();
			if (adsMogoConfigInterface.getIsOtherSizes())
			{
				adView = new QuabevikBannerAd(activity, BANNER_ID);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adView.setLayoutParams(lp);
				adView.setAdListener(new AdListener()
				{
					@Override
					public void onSwitchAd()
					{
					}

					@Override
					public void onReceiveFailed(QuabevikBannerAd view)
					{
						sendResult(false, adView);
					}

					@Override
					public void onReceiveAd(QuabevikBannerAd view)
					{
						L.d_developer("AdsMOGO SDK", "Quabevik onReceiveAd");
						sendResult(true, adView);
					}

					@Override
					public void onClickAd()
					{
					}
				});
			}
			else
			{
				// Reports failure at once without building a view. adView may still be null here.
				sendResult(false, adView);
			}

		}
		catch (Exception e)
		{
			// A key that is not valid JSON or lacks "CID" ends up here as a failure with a null
			// view.
			L.e("AdsMOGO SDK", "Quabevik err" + e);
			sendResult(false, null);
		}

	}

	/**
	 * called after timeout; reports the request as failed.
	 */
	@Override
	public void requestTimeOut()
	{
		super.requestTimeOut();
		// If a result was already sent, the listener is null and this report is dropped.
		this.sendResult(false, adView);
	}

	@Override
	public Ration click()
	{
		return getRation();
	}

	/**
	 * this function call when we do not need the Ad. releases the banner view.
	 */
	@Override
	public void finish()
	{
		L.d("AdsMOGO SDK", "Quabevik finish");
		if (adView != null)
		{
			adView.release();
		}

	}

	private void sendResult(boolean isSucceed, ViewGroup adView)
	{
		shoutdownTimer();
		if (activity == null)
			return;
		if (activity.isFinishing())
			return;
		// The listener is cleared after the first report, so only one success or failure ever
		// reaches it. A finishing activity returns before this and leaves the listener set.
		if (adsMogoCoreListener != null)
		{
			if (!isSucceed)
				adsMogoCoreListener.requestAdFail(adView);
			else
				adsMogoCoreListener.requestAdSuccess(adView, getRation().type);
			adsMogoCoreListener = null;
		}
	}
}
