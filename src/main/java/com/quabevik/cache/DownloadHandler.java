/*
 * Passes each DownloadThread outcome to ImageDownloader's current callback on the handler's
 * thread; outcomes are dropped while no callback is set.
 */
package com.quabevik.cache;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler {

	private ImageDownloader downloader;
	
	DownloadHandler(ImageDownloader downloader) {
		this.downloader = downloader;
	}
	
	public final void handleMessage(Message message) {
		if (this.downloader.callback != null) {
			this.downloader.callback.onResult(message.obj);
		}
	}
	
}
