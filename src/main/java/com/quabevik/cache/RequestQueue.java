/*
 * Sends queued URLs as fire-and-forget GET requests on one worker thread, which the singleton's
 * constructor starts, at least 100 ms apart. enqueue appends under the worker's monitor and wakes
 * it; the worker takes the head under the same lock, pings outside it and waits when the list is
 * empty. pingUrl is also called directly by LogSender.
 */
package com.quabevik.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public final class RequestQueue implements Runnable {

	private static RequestQueue instance;
	private ArrayList urls;
	private Thread worker;
	private boolean shouldRun;
	
	public final static RequestQueue getInstance() {
		if (instance == null) {
			instance = new RequestQueue();
		}
		
		return instance;
	}
	
	// The worker's lock guards the list, so an add can't be lost nor its notify come between
	// the worker's check and its wait.
	public final void enqueue(ArrayList urls) {
		synchronized (this.worker) {
			Iterator it = urls.iterator();
			while (it.hasNext()) {
				this.urls.add(it.next());
			}
			
			this.worker.notify();
		}
	}
	
	private RequestQueue() {
		urls = new ArrayList();
		shouldRun = true;
		
		worker = new Thread(this);
		worker.start();
	}
	
	public final void run() {
		while (shouldRun) {
			try {
				// size is read without the lock; only enqueue adds and only this thread removes,
				// so a non-empty list stays non-empty until the remove below.
				if (urls.size() > 0) {
					String url;
					synchronized (worker) {
						url = (String) urls.remove(0);
					}
					pingUrl(url);
					Thread.sleep(100);
				}
				else {
					synchronized (worker) {
						if (urls.size() == 0) {
							worker.wait();
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	// Fires a GET request; the response is not read
	public static String pingUrl(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(6000);
		
		try {
			conn.getResponseCode();
		}
		catch (Exception e) {
		}
		// A bad URL or a failed openConnection throws IOException to the caller, while errors in
		// getting the response are swallowed; the result is always an empty string.
		conn.disconnect();
		
		return "";
	}
	
}
