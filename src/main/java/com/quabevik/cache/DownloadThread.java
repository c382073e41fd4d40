/*
 * Downloads a package from a URL on its own thread, saves it under dir, unpacks it through
 * AdFileStore.unzipAndRename with the given md5, deletes the saved file and posts a Boolean
 * outcome through ImageDownloader's shared handler.
 */
package com.quabevik.cache;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

final class DownloadThread extends Thread {
	
	private String url;
	private String dir;
	private String md5;
	
	private ImageDownloader downloader;
	
	DownloadThread(ImageDownloader downloader, String url, String dir, String md5) {
		this.downloader = downloader;
		this.url = url;
		this.dir = dir;
		this.md5 = md5;
	}
	
	// A failed download is reported to the callback as false.
	public final void run() {
		InputStream in = null;
		try {
			URL con = new URL(this.url);
			in = con.openStream();
			// The whole body is buffered in memory before anything is written, so a read that
			// fails midway writes no file.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			byte[] buf = new byte[4096];
			int tmp;
			
			while ((tmp = in.read(buf)) != -1) {
			    out.write(buf, 0, tmp);
			}
			
			byte[] bytes = out.toByteArray();
			
			String fileName = AdFileStore.getFileName(this.url);
			File file = AdFileStore.getInstance().saveBytes(this.dir, fileName, bytes);
			
			boolean success = AdFileStore.getInstance().unzipAndRename(this.dir, fileName, this.md5);
			
			// The saved file is deleted whatever unzipAndRename returned, and the message carries
			// that result.
			AdFileStore.getInstance().deleteFile(file);
			
			Message message = new Message();
			message.obj = success;
			
			this.downloader.handler.sendMessage(message);
		}
		catch (Exception ioe) {
			Message message = new Message();
			message.obj = false;
			
			this.downloader.handler.sendMessage(message);
		}
		finally {
			// Runs on success and failure alike, closing the connection stream even when it was
			// never opened.
			AdFileStore.closeQuietly(in);
		}
	}
	
}
