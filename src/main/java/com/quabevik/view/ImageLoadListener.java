/*
 * Callback that receives the bitmap a BannerImageView has just shown.
 */
package com.quabevik.view;

import android.graphics.Bitmap;

/**
 * Told when a BannerImageView has set its image.
 */
public interface ImageLoadListener {
	public void onBitmapLoaded(Bitmap bitmap);
}
