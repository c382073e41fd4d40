/*
 * Rotates ad banners inside the banner's view flipper from a background thread. The constructor
 * clears the shared view cache, raises the run flag and starts the thread. While the flag holds
 * and the banner is on screen, run() posts to one of two handlers: FlipHandler when the flipper is
 * empty, ShowHandler otherwise. It then sleeps for the banner's show time. Both handlers call
 * nextAd() to pick the next banner in group order and showBanner() to add a reused or new view for
 * it to the flipper.
 */
package com.quabevik.main;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.quabevik.model.AdBanner;
import com.quabevik.model.AdGroup;
import com.quabevik.model.AdZone;
import com.quabevik.view.BannerImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 轮换解决方案
 */
public final class BannerRotator implements Runnable
{
	/**
	 * Index into the zone's group order. nextAd() advances it after each pick and wraps it to 0.
	 */
	AdZone solutionList;
	private int index;
	/**
	 * Counts null picks across calls and resets only when it reaches the order size.
	 */
	private int failCount;
	private ArrayList pendingIds;

	private Handler flipHandler;
	private Handler showHandler;
	final QuabevikBannerAd banner;

	public BannerRotator(final QuabevikBannerAd banner, AdZone solutionList)
	{
		super();

		this.banner = banner;
		this.failCount = 0;
		this.pendingIds = new ArrayList();
		// Handler() binds to the constructing thread's looper, so this constructor must run on a
		// looper thread such as the main thread; flipper changes posted from run() then happen
		// there.
		this.flipHandler = new FlipHandler(this);
		this.showHandler = new ShowHandler(this);
		this.solutionList = solutionList;
		// Starts showBanner() with an empty cache of views keyed by banner id.
		banner.bannerViewHash = new HashMap();
		// Set before the thread starts, because run() exits as soon as the flag is false.
		banner.isThreadViewFlipperTrunRun = true;

		Thread thread = new Thread(this);

		thread.start();
	}

	final AdBanner nextAd()
	{
		// A missing group resets the order and falls back to the zone's fixed banner.
		AdGroup group = solutionList.pickGroup(this.index);

		if (group == null)
		{
			this.index = 0;
			return this.solutionList.getFixedBanner();
		}

		// 跳过当前无解决方案或解决方案过期的solution
		while (group.isAvailable() == false)
		{
			this.index++;
			// Having passed the last group, the index wraps and the loop stops with an unavailable
			// group, so the fixed banner is used below.
			if (this.index >= this.solutionList.getRandomOrder().size())
			{
				this.index = 0;
				break;
			}

			group = this.solutionList.pickGroup(this.index);
		}

		// it returns the fixed ad when the current solution is not available
		AdBanner retbanner = null;

		if (group.isAvailable())
		{
			retbanner = group.nextBanner();
			group.recordShown();
		}
		else
		{
			retbanner = this.solutionList.getFixedBanner();
		}

		// Advances past the group just used, so the next call starts at the following group.
		this.index++;

		if (retbanner == null)
		{
			this.pendingIds.add(group.getGroupId());
			this.failCount++;

			int orderSize = this.solutionList.getRandomOrder().size();

			if (this.index >= orderSize)
				this.index = 0;

			// Caps the recursion: with an order of 3, the third counted null returns null instead
			// of trying again.
			if (this.failCount >= orderSize)
			{
				this.failCount = 0;
				return null;
			}
			else
				return nextAd();
		}

		return retbanner;
	}

	public final void run()
	{
		// Cleared by the catch below or by other code; either ends the thread.
		while (this.banner.isThreadViewFlipperTrunRun)
		{
			try
			{
				// only run when current View is visible
				if (this.banner.isShown())
				{
					View currentView = this.banner.viewFlipper.getCurrentView();
					BannerImageView nextView;

					// there is no banner in the view flipper
					if (currentView == null)
					{
						// Chooses the first banner on this background thread; FlipHandler adds it
						// and preloads another.
						AdBanner banner = nextAd();
						// No group has a banner now: look again later, as a limit may lapse.
						if (banner == null)
						{
							Thread.sleep(2000);
							continue;
						}
						Message msg = new Message();

						msg.obj = banner;
						this.flipHandler.sendMessage(msg);
						// getShowSeconds is in seconds.
						Thread.sleep(banner.getShowSeconds() * 1000);
					}
					else
					{
						// Every flipper child comes from showBanner(), so the cast holds.
						nextView = (BannerImageView) currentView;
						AdBanner banner;
						banner = nextView.getBanner();

						// sleep set seconds
						long sleep = banner.getShowSeconds() * 1000;
						Message msg = new Message();

						msg.obj = nextView;
						// ShowHandler trims old views, preloads and flips to the next view; this
						// thread then waits out the current banner's time.
						this.showHandler.sendMessage(msg);
						Thread.sleep(sleep);
					}
				}
				else
				{
					// While the banner is hidden, visibility is polled every 2 seconds.
					Thread.sleep(2000);
				}
			}
			catch (Exception e)
			{
				// Any failure, including an interrupted sleep, stops the loop and ends the thread.
				this.banner.isThreadViewFlipperTrunRun = false;
			}
		}
	}

	/**
	 * show and add banner in the list to viewFlipper
	 */
	static BannerImageView showBanner(final BannerRotator owner, final AdBanner banner)
	{
		if (banner != null)
		{
			// Each banner can have up to three views, under keys such as "7", "7copy" and "copy7"
			// for id 7. A view with state below 0 has been removed from the flipper and can be
			// reused.
			BannerImageView nextView = (BannerImageView) owner.banner.bannerViewHash.get("" + banner.getBannerId());
			boolean setview = false;

			if (nextView != null)
			{
				if (nextView.state < 0)
				{
					setview = true;
				}
				else
				{
					nextView = (BannerImageView) owner.banner.bannerViewHash.get(banner.getBannerId() + "copy");

					if (nextView == null)
					{
						nextView = new BannerImageView(owner.banner.context, banner, owner.banner.cID);
						nextView.setup(owner.banner.bannerOnClickListener, owner.solutionList.isRandomMode());
						owner.banner.bannerViewHash.put(banner.getBannerId() + "copy", nextView);

						setview = true;
					}
					else
					{
						if (nextView.state < 0)
						{
							setview = true;
						}
						else
						{
							nextView = (BannerImageView) owner.banner.bannerViewHash.get("copy" + banner.getBannerId());

							if (nextView == null)
							{
								nextView = new BannerImageView(owner.banner.context, banner, owner.banner.cID);
								nextView.setup(owner.banner.bannerOnClickListener, owner.solutionList.isRandomMode());
								owner.banner.bannerViewHash.put("copy" + banner.getBannerId(), nextView);

								setview = true;
							}
							else if (nextView.state < 0)
							{
								setview = true;
							}
						}
					}
				}
			}
			else
			{
				nextView = new BannerImageView(owner.banner.context, banner, owner.banner.cID);
				nextView.setup(owner.banner.bannerOnClickListener, owner.solutionList.isRandomMode());
				owner.banner.bannerViewHash.put("" + banner.getBannerId(), nextView);
				setview = true;
			}

			// If all three views are still in the flipper, nothing is added and null is returned.
			if (setview)
			{
				// A state of 0 marks the view as in the flipper; ShowHandler sets it to -1 on
				// removal.
				nextView.state = 0;
				owner.banner.viewFlipper.addView(nextView, owner.banner.viewFlipper.getChildCount());
				nextView.getBanner().showCount++;

				final AdGroup solution = nextView.getBanner().getGroup();

				solution.showCount++;
				solution.shownCount++;

				owner.banner.solutionLog(solution);
				owner.banner.putLogToShowTimeHashMap(nextView.getBanner(), false);

				return nextView;
			}
		}
		return null;
	}
}
