/*
 * Stand-in for the mediation SDK's config interface (the mediation SDK is served by no registry):
 * what the host tells an adapter.
 */
package com.adsmogo.interstitial;

import android.app.Activity;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

public interface AdsMogoConfigInterface
{
	WeakReference<Activity> getActivityReference();

	AdsMogoConfigCenter getAdsMogoConfigCenter();

	boolean getIsOtherSizes();
}
