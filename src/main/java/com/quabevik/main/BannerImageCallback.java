/*
 * When the banner image's bitmap arrives, this callback hands the zone to the banner's load-over
 * callback if one is set, then logs a bannerFull exposure with immediate sending.
 */
package com.quabevik.main;

import android.graphics.Bitmap;

import com.quabevik.view.ImageLoadListener;
import com.quabevik.model.AdZone;

final class BannerImageCallback implements ImageLoadListener {
	private QuabevikBannerAd bannerView;
	private AdZone adBox;
	BannerImageCallback(QuabevikBannerAd bannerView, AdZone adBox){
		this.bannerView = bannerView;
		this.adBox = adBox;
	}
	
	@Override
	public final void onBitmapLoaded(Bitmap bitmap) {
		if(bannerView.loadover !=null){
			bannerView.loadover.onResult(adBox);
		}
		bannerView.putLogToShowTimeHashMap(bannerView.bannerFull, true);
	}

}
