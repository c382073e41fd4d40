/*
 * Starts one DownloadThread per download call; all outcomes go through one shared handler and
 * callback, so setCallback also redirects downloads already running.
 */
package com.quabevik.cache;

import android.os.Handler;

public final class ImageDownloader {
	
	private static ImageDownloader instance;
	
	Handler handler;
	DownloadCallback callback;
	
	public final static ImageDownloader getInstance() {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		
		return instance;
	}
	
	private ImageDownloader() {
		// The handler binds to the Looper of the thread that first calls getInstance, and
		// callbacks run there.
		this.handler = new DownloadHandler(this);
	}
	
	public final void download(String url, String dir, String md5) {
		DownloadThread thread = new DownloadThread(this, url, dir, md5);
		thread.start();
	}
	
	public final void setCallback(DownloadCallback callback) {
		this.callback = callback;
	}
	
}
