/*
 * Handler for the browser that ignores both its argument and every message.
 */
package com.quabevik.main;

import android.os.Handler;
import android.os.Message;

final class BrowserHandler extends Handler
{
	BrowserHandler(QuabevikBrowser browser)
	{
	}

	public final void handleMessage(Message msg)
	{
	}
}
