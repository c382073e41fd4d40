/*
 * Forwards a click on the full-screen ad view to the ad's listener, if one is set.
 */
package com.quabevik.main;

import android.view.View;

final class FullAdClickListener implements View.OnClickListener
{
	private FullAdLoadCallback parent;

	FullAdClickListener(FullAdLoadCallback parent)
	{
		this.parent = parent;
	}

	public final void onClick(View view)
	{
		if (this.parent.fullAd.listener != null)
			this.parent.fullAd.listener.onClickFullAd();
	}
}
