/*
 * Static helpers for number parsing with a 0 fallback, SMS and share intents, alert dialogs,
 * network classification and device identity. Package name, operator code and device id are cached
 * in static fields, so after the first result later calls ignore the Context they receive.
 * getDeviceId reads and may write "sysdata/DeviceID" through AdFileStore.getInstance, so
 * AdFileStore.init must have run first; otherwise the exception is caught and null is returned.
 */
package com.quabevik.cache;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.UUID;

public final class DeviceUtils
{
	/* 移动：3，联通：2，电信：1，其他：4，不详：5 */
	private static String operatorType = null;
	/**
	 * Filled as a side effect of getOperatorType.
	 */
	private static String imsi;
	private static String packageName = null;

	public static boolean enabled = false;
	private static String deviceId;

	// 日志输出，当前为空实现
	public static void logMessage(String info)
	{
	}

	// 按屏幕密度将40换算为像素，参数fontSizePt未被使用
	public static int getStandardPixels(Context context, float fontSizePt)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// Example: density 2.0 gives 80.5, cast to 80; density 1.5 gives 60.5, cast to 60.
		return (int) (40.0f * density + 0.5f);
	}

	public static void doNothing()
	{

	}

	/**
	 * Null, blank, non-numeric or out-of-range input all return 0, the same as for "0".
	 */
	public static long parseLongSafe(String str)
	{
		try
		{
			return Long.parseLong(str);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}

	public static int parseIntSafe(String str)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}

	public static void sendSms(Context ctx, String smsNum, String smsBody)
	{
		try
		{
			// setType clears the smsto: data, so the recipient travels only in the "address"
			// extra; this opens a composer for the user rather than sending.
			Uri uri = Uri.parse("smsto:");
			Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
			mIntent.putExtra("address", smsNum);
			mIntent.putExtra("sms_body", smsBody);
			mIntent.setType("vnd.android-dir/mms-sms");
			// Failures, including no activity to handle the intent, are ignored.
			ctx.startActivity(mIntent);
		}
		catch(Exception e)
		{
		}
	}

	public static void shareText(Context ctx, String subject, String text, java.lang.String[] to,
			java.lang.String[] cc, java.lang.String[] bcc)
	{
		try
		{
			final Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("plain/text");
			// Null recipient arrays leave their extra out.
			if(to != null)
			{
				email.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			}
			if(cc != null)
			{
				email.putExtra(android.content.Intent.EXTRA_CC, cc);
			}
			if(bcc != null)
			{
				email.putExtra(android.content.Intent.EXTRA_BCC, bcc);
			}
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			email.putExtra(android.content.Intent.EXTRA_TEXT, text);
			ctx.startActivity(Intent.createChooser(email,
					"\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		}
		catch(Exception e)
		{
		}
	}

	public static Dialog showAlertDialog(Context ctx, String[] buttonNames, String title,
			String message, DialogInterface.OnClickListener listener, int iconId)
	{
		AlertDialog.Builder d = new AlertDialog.Builder(ctx);
		if(title != null && title.length() > 0)
		{
			d.setTitle(title);
		}
		d.setIcon(iconId);
		if(message != null && message.length() > 0)
		{
			d.setMessage(message);
		}
		// With no button names the builder is discarded and null is returned without showing
		// anything.
		final int btnCount = buttonNames == null ? 0 : buttonNames.length;
		if(buttonNames == null || btnCount == 0)
		{
			return null;
		}
		else if(btnCount == 1)
		{
			// Each button and list item reports to the same listener: buttons pass the BUTTON_*
			// constants, and list items (four or more names) pass their index.
			d.setNeutralButton(buttonNames[0], listener);
		}
		else if(btnCount == 2)
		{
			d.setPositiveButton(buttonNames[0], listener);
			d.setNegativeButton(buttonNames[1], listener);
		}
		else if(btnCount == 3)
		{
			d.setPositiveButton(buttonNames[0], listener);
			d.setNeutralButton(buttonNames[1], listener);
			d.setNegativeButton(buttonNames[2], listener);
		}
		else
		{
			d.setItems(buttonNames, listener);
		}
		return d.show();
	}

	/**
	 * 获取网络类型： 0无网络，1为wap代理，2为低速移动网络，3为高速移动网络，4为wifi
	 */
	public static int getNetworkType2(Context context)
	{
		try
		{
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = connMgr.getActiveNetworkInfo();
			int iNetType = 0;
			// Only a connected active network counts; anything else stays 0.
			if(network != null && network.isConnected())
			{// 有网络
				String netType = network.getTypeName();
				if(netType.equalsIgnoreCase("WIFI"))
				{// wifi
					iNetType = 4;
				}
				else if(netType.equalsIgnoreCase("MOBILE"))
				{// mobile
					iNetType = 2;
					String netProxy = Proxy.getDefaultHost();
					// A set default proxy host on mobile gives 1.
					if(TextUtils.isEmpty(netProxy))
					{// 没有用wap代理，则为net
						iNetType = 2;
						TelephonyManager tm = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						int type = tm.getNetworkType();

						boolean isFast = false;

						// Example: HSDPA sets isFast and gives 3, EDGE gives 2, and types not
						// listed, such as LTE, fall to default and give 2.
						switch(type)
						{
							case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
							case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
							case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
							case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
							case TelephonyManager.NETWORK_TYPE_IDEN: // ~25 kbps
							case TelephonyManager.NETWORK_TYPE_UNKNOWN:
								isFast = false;
								break;
							case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
							case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
							case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
							case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
							case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
							case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
								isFast = true;
								break;
							default:
								isFast = false;
								break;
						}
						if(isFast)
						{
							iNetType = 3;
						}
						else
						{
							iNetType = 2;
						}
					}
					else
					{
						iNetType = 1;
					}
				}
			}
			return iNetType;
		}
		catch(Exception ex)
		{
			// Any exception yields 0, the same as no network.
			logMessage("getNetWorkType exception=" + ex.getMessage());
			return 0;
		}
	}

	public static String getPackageName(final Context ctx)
	{
		// A failed lookup is cached as "" and never retried.
		if(packageName == null)
		{
			try
			{
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
				packageName = pi.packageName;
				if(packageName == null)
				{
					packageName = "";
				}
			}
			catch(Exception e)
			{
				packageName = "";
			}
		}
		return packageName;
	}

	public static String getOperatorType(Context ctx)
	{
		try
		{
			if(operatorType == null)
			{
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				imsi = tm.getSubscriberId();
				// A null or empty IMSI gives "5"; a thrown exception, such as a denied permission,
				// also ends as "5" in the catch and is cached.
				if(imsi != null && imsi.length() > 0)
				{
					if(imsi.startsWith("46000") || imsi.startsWith("46002"))
					{
						// 处理中国移动
						operatorType = "3";
					}
					else if(imsi.startsWith("46001"))
					{
						// 处理中国联通
						operatorType = "2";
					}
					else if(imsi.startsWith("46003"))
					{
						// 处理中国电信
						operatorType = "1";
					}
					else
					{
						operatorType = "4";
					}
				}
				else
				{
					operatorType = "5";
				}
			}
		}
		catch(Exception ex)
		{
			operatorType = "5";
		}
		return operatorType;
	}

	public static String getDeviceId(Context context)
	{
		// Only a successful result is cached; while it is null every call tries again.
		if(deviceId != null)
		{
			return deviceId;
		}
		try
		{
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null)
			{
				// 本地获取
				String id = AdFileStore.getInstance().readText("sysdata", "DeviceID");
				// readText returns "" for a missing file, so a first run falls through to the
				// IMEI.
				if(id == null || id.length() == 0)
				{
					// 第一次获取从IMEI获取，如果IMEI获取失败，就用一个时间戳
					id = tm.getDeviceId();
					// Only the timestamp fallback is written to the file; an IMEI is read fresh on
					// every uncached call.
					if(id == null || id.length() == 0)
					{
						id = String.valueOf(System.currentTimeMillis());
						// 本地存储
						AdFileStore.getInstance().writeText("sysdata", "DeviceID", id);
					}
				}

				// 由SIM序列号、ANDROID_ID和设备标识组合生成UUID
				String simSerial = tm.getSimSerialNumber() + "";
				final String tmDevice = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID)
						+ "";
				// ANDROID_ID's hash forms the high 64 bits, and the id and SIM hashes are packed
				// into the low 64.
				UUID uuid = new UUID(tmDevice.hashCode(), ((long) id.hashCode() << 32)
						| simSerial.hashCode());
				// Removing the dashes leaves 32 hex characters.
				deviceId = uuid.toString().replaceAll("\\-", "");

			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return deviceId;
	}

	public static Bitmap loadAssetBitmap(Context ctx, String filePath)
	{
		InputStream stream = null;
		try
		{
			stream = ctx.getAssets().open(filePath);
			// decodeStream returns null for undecodable data; exceptions also give null, and
			// finally closes the asset stream either way.
			return BitmapFactory.decodeStream(stream);
		}
		catch(Exception ex)
		{
			return null;
		}
		finally
		{
			AdFileStore.closeQuietly(stream);
		}
	}

	public static long daysBetween(long time1, long time2)
	{
		final long daysec = 24 * 60 * 60 * 1000;
		// Counts epoch-day boundaries crossed, not full 24-hour spans: time1 172,800,000 and time2
		// 86,399,999 give 2 − 0 = 2.
		return (time1 / daysec) - (time2 / daysec);
	}

	public static boolean isInteger(String str)
	{
		try
		{
			// Null, blank or out-of-int-range text returns false.
			Integer.parseInt(str);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
