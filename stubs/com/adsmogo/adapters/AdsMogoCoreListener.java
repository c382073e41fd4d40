/*
 * Stand-in for the mediation SDK's core listener (the mediation SDK is served by no registry):
 * what an adapter reports to the host.
 */
package com.adsmogo.adapters;

import android.view.ViewGroup;

public interface AdsMogoCoreListener
{
	void requestAdSuccess(ViewGroup adView, int rationType);

	void requestAdFail(ViewGroup adView);

	void playEnd();

	void ErrorPlayEnd();
}
