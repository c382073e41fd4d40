package com.quabevik.main;

import android.content.Context;

import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.DeviceUtils;
import com.quabevik.cache.DownloadCallback;
import com.quabevik.model.AdGroup;
import com.quabevik.model.AdZone;

final class FullAdCallback implements DownloadCallback
{
	private QuabevikFullAd fullAd;
	private long startTime;
	private Context context;

	FullAdCallback(final QuabevikFullAd fullAd, final long startTime, final Context context)
	{
		this.fullAd = fullAd;
		this.startTime = startTime;
		this.context = context;
	}

	/**
	 * The ad may appear only once the group's interval in seconds has passed since the time stored
	 * under fslast: 60 gives 60000 ms.
	 */
	public final void onResult(Object result)
	{
		try
		{
			DeviceUtils.logMessage("quabevikFull callback");

			String lastmoditem = AdFileStore.getInstance().readText("sysdata", "fslast");
			long lastmodval = DeviceUtils.parseLongSafe(lastmoditem);
			AdZone solutionlist = (AdZone) result;
			AdGroup solution = solutionlist.getGroup(0);
			long difftime = System.currentTimeMillis() - lastmodval;

			DeviceUtils.logMessage("quabevikFull difftime=" + difftime + ",solution showintval=" + (solution.getIntervalSeconds() * 1000));

			// Show full screen once the interval since the last show has passed
			if (difftime >= (solution.getIntervalSeconds() * 1000))
			{
				// A view is added only while the ms elapsed since startTime stay below
				// getImageTimeout(). After that, init is set without adding a view.
				if (System.currentTimeMillis() - this.startTime < solutionlist.getImageTimeout())
				{
					// init keeps the view from being added twice.
					if (this.fullAd.init == false)
					{
						this.fullAd.init = true;
						this.fullAd.addView(this.context, result);
					}
				}
				else if (this.fullAd.init == false)
				{
					this.fullAd.init = true;
				}
				// Show full screen ad, record it to file system
				AdFileStore.getInstance().writeText("sysdata", "fslast", System.currentTimeMillis() + "");
			}
			else // dismiss this full screen ad
				this.fullAd.release();
		}
		catch (Exception e)
		{
		}
	}
}
