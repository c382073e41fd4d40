/*
 * Releases the full-screen ad once a message's arg1 count exceeds the ad's intval; with intval 5,
 * arg1 6 releases but 5 does not.
 */
package com.quabevik.main;

import android.os.Handler;
import android.os.Message;

import com.quabevik.cache.DeviceUtils;

final class FullAdHandler extends Handler
{
	private QuabevikFullAd fullAd;

	FullAdHandler(QuabevikFullAd fullAd)
	{
		super();

		this.fullAd = fullAd;
	}

	public final void handleMessage(Message msg)
	{
		int count = msg.arg1;

		DeviceUtils.logMessage("QuabevikFullAd message arg1=" + count);

		if (count > fullAd.intval)
		{
			fullAd.release();
		}

		super.handleMessage(msg);
	}
}
