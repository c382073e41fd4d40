/*
 * Passes each AdZone result posted by ConfigLoader's worker thread to that loader's ConfigListener
 * on the handler's thread, dropping it while no listener is set.
 */
package com.quabevik.cache;

import android.os.Handler;
import android.os.Message;

import com.quabevik.model.AdZone;

final class ConfigHandler extends Handler {

	private ConfigLoader loader;
	
	ConfigHandler(ConfigLoader loader) {
		this.loader = loader;
	}
	
	public final void handleMessage(Message message) {
		if (this.loader.callback != null) {
			this.loader.callback.requestConfigCallback((AdZone)message.obj);
		}
	}
	
}
