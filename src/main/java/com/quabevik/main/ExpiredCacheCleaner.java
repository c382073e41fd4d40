/*
 * Deletes cached files older than the banner's cacheDays from the store's integer-named cid
 * folders. After each completed pass it records the time in sysdata, so any pass within the next
 * seven days returns at once. It runs as an AsyncTask: doInBackground calls cleanExpiredCache on
 * the worker thread, and any exception ends the pass silently.
 */
package com.quabevik.main;

import android.os.AsyncTask;

import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.DeviceUtils;

import java.io.File;

/**
 * Background task that deletes old cached resource files, at most once every seven days.
 */
final class ExpiredCacheCleaner extends AsyncTask
{
	/**
	 * Only adbox.cacheDays is read from it, as the age limit in days.
	 */
	private QuabevikBannerAd banner;
	
	ExpiredCacheCleaner(QuabevikBannerAd banner)
	{
		super();
		this.banner = banner;
	}

	/**
	 * 清理过期的缓存资源文件
	 */
	private String cleanExpiredCache()
	{
		try
		{
			// The time of the last pass is stored as text, in milliseconds, under the "sysdata"
			// group.
			String oldtime = AdFileStore.getInstance().readText("sysdata", "delrescachelast");
			if (oldtime != null && oldtime.length() > 0)
			{
				// A missing or empty timestamp forces a pass. 604800000 ms is seven days
				// (7×24×60×60×1000), so a pass run more recently than that is skipped.
				long difttime = System.currentTimeMillis() - DeviceUtils.parseLongSafe(oldtime);

				if (difttime < 604800000l)
					return "";
			}
			final File file = AdFileStore.getInstance().getRootDir();
			final File[] files = file.listFiles();

			for (int i = 0; i < files.length; i++)
			{
				File f = files[i];
				// Loose files at the top level are left alone.
				if (f.isDirectory() == false)
					continue;
				String foldername = f.getName();
				// Only folders named by an integer are scanned, and serverlog is always kept.
				if (foldername.equals("serverlog") || DeviceUtils.isInteger(foldername) == false)
					continue;

				File[] subfiles = f.listFiles();

				if (subfiles == null)
					continue;

				for (int j = 0; j < subfiles.length; j++)
				{
					final File cf = subfiles[j];
					String filename = cf.getName();
					// Solution logs and .json files are never deleted here.
					if (filename.startsWith("solutionlog_") || filename.endsWith(".json"))
						continue;

					// Despite its name, diffsec holds the file's age in milliseconds, the same
					// unit as del.
					long lastmodtime = cf.lastModified();
					long diffsec = System.currentTimeMillis() - lastmodtime;
					// cacheDays 3 gives 259,200,000 ms.
					long del = banner.adbox.cacheDays * 24L * 60 * 60 * 1000;

					if (diffsec > del)
						AdFileStore.getInstance().deleteFile(cf);
				}
			}
			// Written only after the whole scan. An exception skips it, so the next run scans
			// again.
			AdFileStore.getInstance().writeText("sysdata", "delrescachelast", "" + System.currentTimeMillis());
		}
		catch (Exception e)
		{
		}
		// Returns "" when the pass was skipped and null otherwise.
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		return cleanExpiredCache();
	}
}
