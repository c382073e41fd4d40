/*
 * Uploads ad show logs off the main thread and clears what was sent once the server reply contains
 * "OK". doInBackground() builds the body and posts it; onPostExecute() then runs on the main
 * thread and uses the keys and counts recorded during the upload.
 */
package com.quabevik.main;

import android.os.AsyncTask;

import com.quabevik.cache.AdFileStore;
import com.quabevik.util.AdHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

final class LogUploadTask extends AsyncTask
{
	private QuabevikBannerAd banner;
	private ArrayList sentKeys;
	private ArrayList sentCounts;
	/**
	 * 1 sends the stored server log text; any other value sends the in-memory show counts.
	 */
	private int logType = 0;

	public LogUploadTask(QuabevikBannerAd banner, int logType)
	{
		super();
		this.banner = banner;
		this.logType = logType;
		sentKeys = new ArrayList();
		sentCounts = new ArrayList();
	}

	/**
	 * 创建日志内容并上传到服务器
	 */
	private String uploadLog()
	{
		try
		{
			String postbody = "";

			if (this.logType == 1)
			{
				// create post body
				postbody = AdFileStore.getInstance().readText("serverlog", "log");
			}
			else
			{
				// No counts means nothing to send, and the empty result skips cleanup.
				if (banner.showTimeHashMap.size() == 0)
					return "";

				Iterator iter = banner.showTimeHashMap.entrySet().iterator();

				while (iter.hasNext())
				{
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					Integer val = (Integer) entry.getValue();

					// Keys and counts are remembered so that only the shows sent in this batch are
					// removed on success. Entries added or counted later stay.
					this.sentKeys.add(key);
					this.sentCounts.add(val);
					// One line per entry, such as "12,3" for key 12 shown 3 times.
					postbody += (key + "," + val + "\n");
				}
			}
			postbody = postbody.trim();
			// A blank body, for example from an empty stored log, is not posted.
			if (postbody == null || postbody.length() <= 0)
				return "";

			// send to server
			String logurl = banner.adbox.reportUrl + AdHelper.buildQueryString(AdHelper.buildDeviceParams(banner.context));
			return AdHelper.postRequest(logurl, postbody);
		}
		catch (Exception e)
		{
		}
		
		// Any failure yields "", which fails the "OK" check so nothing is cleared.
		return "";
	}

	protected final void onPostExecute(Object resultObj)
	{
		String result = (String) resultObj;

		try
		{
			// Any reply containing "OK" counts as success.
			if (result.contains("OK"))
			{
				if (1 == logType)
					AdFileStore.getInstance().deleteEntry("serverlog", "log");

				for (int i = 0; i < this.sentKeys.size(); i++)
				{
					String key = (String) this.sentKeys.get(i);
					Integer now = (Integer) banner.showTimeHashMap.remove(key);
					// Subtracts only what was sent: sent 3 with 5 now recorded leaves 2, while
					// sent 3 with 3 now recorded drops the key.
					int left = now == null ? 0 : now - (Integer) this.sentCounts.get(i);
					if (left > 0)
						banner.showTimeHashMap.put(key, left);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		return uploadLog();
	}
}
