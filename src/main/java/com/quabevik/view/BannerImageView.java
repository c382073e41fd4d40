/*
 * Shows one banner's colour and the image of one of its creatives, loaded from the cache folder
 * cid/md5 or downloaded first. The constructor posts run() to a Handler. run picks a creative,
 * builds the folder path, and shows the image if it is already cached. Otherwise the view joins
 * the static waiting list, and only the first view for a given folder starts a download. The
 * shared callback then retries every waiting view and drops those that found their image. Clicks
 * open the creative's click URL and then call the listener given to setup.
 */
package com.quabevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.DownloadCallback;
import com.quabevik.cache.ImageCache;
import com.quabevik.cache.ImageDownloader;
import com.quabevik.cache.ScreenMetrics;
import com.quabevik.main.QuabevikBannerAd;
import com.quabevik.model.AdBanner;
import com.quabevik.model.AdCreative;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Shows one AdBanner: its colour and the image of its creative, read from the cid folder where
 * ImageDownloader unzips the creative's resource into a folder named by its md5.
 */
public class BannerImageView extends ImageView implements View.OnClickListener, Runnable {

	/**
	 * Views whose resource is being downloaded. ImageDownloader has one callback for all
	 * downloads, so each result lets every waiting view look for its image again.
	 */
	private static final ArrayList waiting = new ArrayList();

	/**
	 * Walks from the end so that removing an entry does not skip the next one. A view whose files
	 * are still missing stays on the list for the next download result.
	 */
	private static final DownloadCallback downloaded = new DownloadCallback() {
		@Override
		public void onResult(Object result) {
			for (int i = waiting.size() - 1; i >= 0; i--) {
				if (((BannerImageView) waiting.get(i)).showImage()) {
					waiting.remove(i);
				}
			}
		}
	};

	/**
	 * 0 while placed in the flipper, -1 once removed from it.
	 */
	public int state;

	private AdBanner banner;
	private String cid;
	private ImageLoadListener loadListener;
	private View.OnClickListener clickListener;
	private boolean randomMode;
	private AdCreative creative;
	private String folder; // cid/md5 of the creative's resource

	public BannerImageView(Context context, AdBanner banner, String cid) {
		this(context, banner, cid, null);
	}

	/**
	 * The image is looked up once the current message is handled, so that setup may still choose
	 * the random mode.
	 */
	public BannerImageView(Context context, AdBanner banner, String cid, ImageLoadListener loadListener) {
		super(context);
		this.banner = banner;
		this.cid = cid;
		this.loadListener = loadListener;
		setScaleType(ScaleType.FIT_XY);
		setBackgroundColor(banner.getColor());
		super.setOnClickListener(this);
		// The post goes to the Looper of the constructing thread, so run() happens after the
		// current message, once setup() has been called within that same message.
		new Handler().post(this);
	}

	public AdBanner getBanner() {
		return banner;
	}

	/**
	 * clickListener is called after the click URL has been opened; with randomMode one of several
	 * creatives is picked at random, else the first.
	 */
	public void setup(View.OnClickListener clickListener, boolean randomMode) {
		this.clickListener = clickListener;
		this.randomMode = randomMode;
	}

	/**
	 * Picks the creative and shows its image, downloading its resource when it is not cached.
	 */
	@Override
	public void run() {
		ArrayList creatives = banner.getCreatives();
		if (creatives == null || creatives.size() == 0) {
			return;
		}
		// Without randomMode the first creative is always used; with it, each view may pick a
		// different one.
		int index = randomMode ? new Random().nextInt(creatives.size()) : 0;
		creative = (AdCreative) creatives.get(index);

		// Portrait and landscape resources, the base one where that is empty.
		String md5 = ScreenMetrics.isPortrait() ? creative.getPortraitMd5() : creative.getLandscapeMd5();
		String url = ScreenMetrics.isPortrait() ? creative.getPortraitSrc() : creative.getLandscapeSrc();
		// An empty orientation md5 replaces both md5 and url with the base ones, so the folder and
		// the download always match. For example, cid 1001 and md5 abc give the folder 1001/abc
		// under the store root.
		if (md5 == null || md5.length() == 0) {
			md5 = creative.getMd5();
			url = creative.getSrc();
		}
		folder = cid + File.separator + md5;

		if (showImage()) {
			return;
		}
		// fetching becomes true when another waiting view already wants the same folder. This view
		// then waits on that download instead of starting a second one.
		boolean fetching = false;
		for (int i = 0; i < waiting.size(); i++) {
			fetching |= folder.equals(((BannerImageView) waiting.get(i)).folder);
		}
		waiting.add(this);
		if (!fetching) {
			// The callback is set before each download, and it is the same static object every
			// time.
			ImageDownloader.getInstance().setCallback(downloaded);
			ImageDownloader.getInstance().download(url, cid, md5);
		}
	}

	/**
	 * Sets the first file of the resource folder as the image and tells the load listener.
	 */
	private boolean showImage() {
		File[] files = new File(AdFileStore.getInstance().getRootDir(), folder).listFiles();
		// listFiles returns null when the folder does not exist yet, which counts as not cached.
		if (files == null || files.length == 0) {
			return false;
		}
		// Only the first file in the folder is used as the image.
		Bitmap bitmap = ImageCache.getInstance().get(folder, files[0].getName(), false);
		if (bitmap == null) {
			return false;
		}
		setImageBitmap(bitmap);
		if (loadListener != null) {
			loadListener.onBitmapLoaded(bitmap);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// creative stays null until run() has found creatives, so an early click only reaches the
		// listener.
		if (creative != null) {
			QuabevikBannerAd.openWebView(getContext(), creative.getClickUrl());
		}
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}
}
