/*
 * Stand-in for the mediation SDK's adapter base class (the mediation SDK is served by no
 * registry). It keeps what the host hands an adapter - its config interface, its ration, the core
 * listener and the splash core - and runs the request timers, which call requestTimeOut() on the
 * main thread when they run out.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.splash.AdsMogoSplashCore;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter
{
	public static final long TIMEOUT_MILLIS = 30000;
	public static final long SPLASH_TIMEOUT_MILLIS = 5000;

	protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	protected WeakReference<AdsMogoSplashCore> adsmogosplashCoreReference;
	protected AdsMogoCoreListener adsMogoCoreListener;

	private final Ration ration;
	private final Handler timer = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable()
	{
		@Override
		public void run()
		{
			requestTimeOut();
		}
	};

	public AdsMogoAdapter(AdsMogoConfigInterface configInterface, Ration ration)
	{
		this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(configInterface);
		this.ration = ration;
	}

	/** The host's part: where the adapter reports its results. */
	public void setAdsMogoCoreListener(AdsMogoCoreListener listener)
	{
		this.adsMogoCoreListener = listener;
	}

	/** The host's part: the splash core that counts splash clicks. */
	public void setAdsMogoSplashCore(AdsMogoSplashCore core)
	{
		this.adsmogosplashCoreReference = new WeakReference<AdsMogoSplashCore>(core);
	}

	public Ration getRation()
	{
		return ration;
	}

	protected void startTimer()
	{
		shoutdownTimer();
		timer.postDelayed(timeout, TIMEOUT_MILLIS);
	}

	protected void startSplashTimer()
	{
		shoutdownTimer();
		timer.postDelayed(timeout, SPLASH_TIMEOUT_MILLIS);
	}

	protected void shoutdownTimer()
	{
		timer.removeCallbacks(timeout);
	}

	public void requestTimeOut()
	{
		shoutdownTimer();
		L.d("AdsMOGO SDK", getClass().getSimpleName() + " timed out");
	}

	public abstract void handle();

	public abstract Ration click();

	public abstract void finish();
}
