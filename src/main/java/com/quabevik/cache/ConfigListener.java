/*
 * Receives each ConfigLoader result; zone is null after a failed attempt.
 */
package com.quabevik.cache;

import com.quabevik.model.AdZone;

public interface ConfigListener {

	public abstract void requestConfigCallback(AdZone zone);
	
}
