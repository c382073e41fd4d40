/*
 * Receives a loaded full-screen ad image and attaches a click listener that reports clicks to the
 * ad's listener.
 */
package com.quabevik.main;

import com.quabevik.cache.DownloadCallback;
import com.quabevik.view.BannerImageView;

final class FullAdLoadCallback implements DownloadCallback
{
	final QuabevikFullAd fullAd;

	FullAdLoadCallback(QuabevikFullAd fullAd)
	{
		this.fullAd = fullAd;
	}

	public final void onResult(final Object result)
	{
		// Results that are null or not a BannerImageView are ignored.
		if ((result == null) || (!(result instanceof BannerImageView)))
			return;

		BannerImageView imageView = (BannerImageView) result;
		imageView.setup(new FullAdClickListener(this), this.fullAd.quabevikFull.getAdBox().isRandomMode());
	}
}
