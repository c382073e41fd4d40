/*
 * Gets each download's outcome from DownloadHandler as a Boolean success flag.
 */
package com.quabevik.cache;

public interface DownloadCallback {

	public abstract void onResult(Object result);
	
}
