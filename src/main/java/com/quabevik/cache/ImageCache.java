/*
 * Keeps decoded bitmaps in a process-wide singleton map, loading a bitmap from AdFileStore when it
 * is missing or has been collected and storing it for the next call.
 */
package com.quabevik.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public final class ImageCache {
	
	// Bitmaps are held softly, keyed by directory and derived file name
	private Hashtable cache;
	private static ImageCache instance;
	
	public final static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		
		return instance;
	}
	
	private ImageCache() {
		cache = new Hashtable();
	}
	
	public final void put(String dir, String fileName, boolean isLink, Bitmap bitmap) {
		String filename = AdFileStore.getFileName(fileName);
		// The key joins dir and the derived file name with '&', so one name under two directories
		// gets two entries.
		filename = (dir + "&" + filename);
		
		this.cache.put(filename, new SoftReference(bitmap));
	}
	
	public final Bitmap get(String dir, String fileName, boolean isLink) {
		if (fileName == null) {
			return null;
		}
		
		Bitmap bitmap = null;
		
		String name = AdFileStore.getFileName(fileName);
		String filename = (dir + "&" + name);
		
		if (this.cache.containsKey(filename)) {
			// The garbage collector may have cleared the SoftReference, in which case get returns
			// null and the bitmap is reloaded from disk below.
			bitmap = (Bitmap)((SoftReference)this.cache.get(filename)).get();
		}
		
		if (bitmap == null) {
			bitmap = AdFileStore.getInstance().loadBitmap(dir, name);
			
			// A bitmap that fails to load is not stored, so every later call for it tries the disk
			// again.
			if (bitmap != null) {
				this.put(dir, name, true, bitmap);
			}
		}
		
		return bitmap;
	}
	
}
