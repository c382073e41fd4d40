/*
 * Callbacks for when a full-screen ad is shown, dismissed or clicked.
 */
package com.quabevik.main;

public interface FullAdListener {
	public void onShowFullAd();
	public void onDismissFullAd();
	public void onClickFullAd();
}
