/*
 * Runs on the looper thread for BannerRotator's first banner. It adds that banner's view, preloads
 * the next one behind it, then notifies the listener and updates test info.
 */
package com.quabevik.main;

import android.os.Handler;
import android.os.Message;

import com.quabevik.model.AdBanner;

final class FlipHandler extends Handler
{
	private BannerRotator owner;

	FlipHandler(final BannerRotator owner)
	{
		super();
		this.owner = owner;
	}

	public final void handleMessage(Message msg)
	{
		try
		{
		AdBanner banner;
		
			banner = (AdBanner) msg.obj;
			// Appends the view; it does not flip, so the first banner shows as the flipper's
			// current child.
			BannerRotator.showBanner(this.owner, banner);
			// after showed, preloaded another add
			AdBanner preload = this.owner.nextAd();
			// nextAd() may return null, in which case showBanner() adds nothing.
			BannerRotator.showBanner(this.owner, preload);
			this.owner.banner.listenerSwitch(banner);
			owner.banner.setTestInfo(this.owner.solutionList);
		}
		catch (Exception e)
		{
		}
	}
}
