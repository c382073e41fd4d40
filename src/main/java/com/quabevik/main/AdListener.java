/*
 * Callbacks a QuabevikBannerAd makes on load success or failure, on clicks and on switches.
 */
package com.quabevik.main;

public interface AdListener {
	public void onReceiveAd(QuabevikBannerAd bannerView);
	public void onReceiveFailed(QuabevikBannerAd bannerView);
	public void onClickAd();
	public void onSwitchAd();
}
