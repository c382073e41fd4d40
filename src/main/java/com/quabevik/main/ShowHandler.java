/*
 * Runs on the looper thread for each later rotation step. It keeps the flipper to a few views,
 * preloads the next banner, then animates to the next child and notifies the listener.
 */
package com.quabevik.main;

import android.os.Handler;
import android.os.Message;

import com.quabevik.model.AdBanner;
import com.quabevik.util.AdHelper;
import com.quabevik.view.BannerImageView;

final class ShowHandler extends Handler
{
	private BannerRotator owner;

	ShowHandler(final BannerRotator owner)
	{
		super();
		this.owner = owner;
	}

	public final void handleMessage(Message msg)
	{
		try
		{
			BannerImageView nextView = (BannerImageView) msg.obj;

			// At 3 or more children the oldest is removed. Its state of -1 lets showBanner() reuse
			// it for the same banner.
			if (this.owner.banner.viewFlipper.getChildCount() >= 3)
			{
				BannerImageView oldview = (BannerImageView) this.owner.banner.viewFlipper.getChildAt(0);

				oldview.state = -1;
				this.owner.banner.viewFlipper.removeView(oldview);
			}
			AdBanner preload = this.owner.nextAd();
			// Adds the preloaded view behind the current one, so showNext() below has a target.
			BannerRotator.showBanner(this.owner, preload);
			// add animation
			AdBanner cur = nextView.getBanner();
			// The animation pivot is the banner centre: 320×50 gives 160,25. The out animation
			// uses the negated transition.
			int pivotX = cur.getWidth() / 2;
			int pivotY = cur.getHeight() / 2;
			int transition = cur.getTransition();

			this.owner.banner.viewFlipper.setInAnimation(AdHelper.createAnimation(transition, pivotX, pivotY));
			this.owner.banner.viewFlipper.setOutAnimation(AdHelper.createAnimation(-transition, pivotX, pivotY));
			// Flips to the next child using the animations just set.
			this.owner.banner.viewFlipper.showNext();
			this.owner.banner.listenerSwitch(nextView.getBanner());
			owner.banner.setTestInfo(this.owner.solutionList);
		}
		catch (Exception e)
		{
		}
	}
}
