/*
 * Click handler for a banner that forwards each click to the banner's AdListener, and does nothing
 * while no listener is set.
 */
package com.quabevik.main;

import android.view.View;
import android.view.View.OnClickListener;

final class BannerClickListener implements OnClickListener {

	private QuabevikBannerAd bannerView;
	
	BannerClickListener(QuabevikBannerAd bannerView){
		this.bannerView = bannerView;
	}
	
	@Override
	public final void onClick(View v) {
		if(bannerView.listener !=null){
			bannerView.listener.onClickAd();
		}
		
	}

}
