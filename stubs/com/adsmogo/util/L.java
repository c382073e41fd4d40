/*
 * Stand-in for the mediation SDK's log helper (the mediation SDK is served by no registry): it
 * writes to android.util.Log.
 */
package com.adsmogo.util;

import android.util.Log;

public final class L
{
	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void d_developer(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}
