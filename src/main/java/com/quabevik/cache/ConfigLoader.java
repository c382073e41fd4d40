/*
 * Builds an AdZone from a JSON layout on a background thread that the constructor starts, taking
 * the text from the layout.json cache or fetching it from configUrl. The thread calls parseConfig
 * until a zone is built or the retries run out, and posts each attempt's result, except the last
 * failed one, to a ConfigHandler, which hands it to the ConfigListener on the handler's thread. A
 * fetched layout is written back to the cache before it is parsed. The zone's groups, banners and
 * creatives follow the nesting of the JSON arrays box or full, banner and slice.
 */
package com.quabevik.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quabevik.model.AdBanner;
import com.quabevik.model.AdCreative;
import com.quabevik.model.AdGroup;
import com.quabevik.model.AdZone;

public final class ConfigLoader implements Runnable {
	
	private Context context;
	private Handler handler;
	
	private String cacheKey;
	private String configUrl;
	private String configJson;
	
	private int retryCount;
	private boolean shouldRun;
	/**
	 * Package-private so ConfigHandler can read it; a null listener makes the handler drop every
	 * result.
	 */
	ConfigListener callback;
	
	public ConfigLoader(Context context, String cacheKey, String configUrl, ConfigListener callback) {
		// A no-argument Handler binds to the calling thread's Looper, so the constructor must run
		// on a thread that has one, and the listener is called on that thread.
		this.handler = new ConfigHandler(this);
		this.shouldRun = true;
		this.retryCount = 0;
		
		this.cacheKey = cacheKey;
		this.configUrl = configUrl;
		this.callback = callback;
		this.context = context;
		
		this.configJson = null;
		
		int netType = DeviceUtils.getNetworkType2(context);
		// The cached layout.json is read only when getNetworkType2 returns 0; otherwise, or when
		// the cache gives nothing, the first parseConfig fetches from configUrl.
		if (netType == 0) {
			this.configJson = AdFileStore.getInstance().readText(cacheKey, "layout.json");
		}
		
		this.shouldRun = true;

		// The worker starts as the last step, so every field above is set before run reads it.
		Thread t = new Thread(this);
		t.start();
	}
	
	public final void stop() {
		// Checked only between attempts: a parse or a 10-second sleep already under way still
		// finishes, and its result may still be posted.
		this.shouldRun = false;
	}
	
	// Failed loads are retried every 10 seconds, at most three times
	public final void run() {
		while (this.shouldRun) {
			AdZone zone = this.parseConfig();
			// With every attempt failing, the listener gets null three times, about 10, 20 and 30
			// seconds in, and the fourth failure ends the thread without posting.
			if (zone == null) {
				try {
					this.retryCount += 1;
					if (this.retryCount > 3) {
						this.shouldRun = true;
						return;
					}
					Thread.sleep(10000);
				}
				catch (InterruptedException ie) {
					// An interrupted sleep only cuts the wait short; the loop still posts null and
					// tries again.
					ie.printStackTrace();
				}
			}
			else {
				this.shouldRun = false;
			}
			
			// A built zone is posted once; shouldRun is already false, so the loop then ends.
			Message message = new Message();
			message.obj = zone;
			this.handler.sendMessage(message);
		}
	}
	
	private final static InputStream openUrlStream(String url) {
		InputStream in = null;
		
		try {
			URL getUrl = new URL(url);
			URLConnection conn = getUrl.openConnection();
			
			HttpURLConnection httpConn = (HttpURLConnection)conn;
			// Bounds each fetch to 3 s for connecting and 5 s for each read.
			httpConn.setConnectTimeout(3000);
			httpConn.setReadTimeout(5000);

			int responseCode = httpConn.getResponseCode();
			// Any status other than 200 gives null, as does any exception, such as a URL whose
			// connection is not HTTP and fails the cast.
			if (responseCode != 200) {
				httpConn.disconnect();
				return null;
			}
			
			in = httpConn.getInputStream();
		}
		catch (Exception e) {
			return null;
		}
		
		return in;
	}
	
	private final static String readStream(InputStream in) {
		if (in == null) {
			return null;
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		
		try {
			String line = null;
			
			while ((line = reader.readLine()) != null) {
				// readLine drops the line terminator, so each line gets one \n back; "a\r\nb"
				// becomes "a\nb\n".
				sb.append(line + "\n");
			}
		}
		catch (IOException e) {
			// An I/O error stops reading, and the text read so far is still returned.
			e.printStackTrace();
		}
		finally {
			try {
				// The stream is closed here on every path once a non-null stream was given.
				in.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
	
	private AdZone parseConfig() {
		try {
			// Once configJson holds non-empty text, later attempts parse it again instead of
			// fetching.
			if ((this.configJson == null) || (this.configJson.length() == 0)) {
				InputStream is = ConfigLoader.openUrlStream(this.configUrl);
				this.configJson = ConfigLoader.readStream(is);
			    is.close();
			    
			    // The fetched text is cached before parsing, so it is stored even when parsing
			    // then fails.
			    AdFileStore.getInstance().writeText(this.cacheKey, "layout.json", this.configJson);
			}
		    
		    JSONObject root = new JSONObject(this.configJson);

		    AdZone zone = new AdZone();
		    
		    // sys and option share one try: the first missing or mistyped key skips the rest of
		    // both objects, leaving those AdZone fields unset, and parsing goes on with the
		    // layout.
		    try {
			    JSONObject sys = root.getJSONObject("sys");
			    
			    zone.version = sys.getInt("version");
			    zone.cacheDays = sys.getInt("dropcache");
			    zone.reportUrl = sys.getString("logserverurl");
			    zone.logKey = sys.getString("logkey");
			    zone.gpsTimeout = sys.getInt("gpstimeout");
			    zone.setImageTimeout(sys.getInt("imgtimeout"));
			    zone.retrieveInterval = sys.getInt("retrieveinterval");
			    zone.logInterval = sys.getInt("loginterval");
			    
			    JSONObject option = root.getJSONObject("option");
			    zone.setColorFromHex(option.getString("bgcolor"));
			    zone.setTransition(option.getInt("transition"));
			    zone.setShowSeconds(option.getInt("intval"));
			    zone.setUnusedCount(option.getInt("cid"));
			    zone.setSwitchPercent(option.getInt("c"));
			    zone.setRandomMode(option.getInt("ic"));
		    }
		    catch (Exception e) {
		    }
		    
		    JSONArray sArr = null;
		    
		    int screenWidth = 0;
		    int screenHeight = 0;
		    
		    // box is used when both keys exist; box takes the banner height, full sets layout mode
		    // 1 and the full design height, and with neither the attempt yields null.
		    if (root.has("box")) {
		    	sArr = root.getJSONArray("box");
		    	
		    	zone.setBaseWidth(screenWidth = ScreenMetrics.designWidth);
		    	zone.setBaseHeight(screenHeight = ScreenMetrics.bannerHeight);
		    }
		    else if (root.has("full")) {
		    	sArr = root.getJSONArray("full");
		    	
		    	zone.setLayoutMode(1);
		    	zone.setBaseWidth(screenWidth = ScreenMetrics.designWidth);
		    	zone.setBaseHeight(screenHeight = ScreenMetrics.designHeight);
		    }
		    
		    if (sArr == null) {
		    	return null;
		    }
		    
		    // Keys read with getInt, getString or getJSONArray are required: a missing one throws,
		    // the outer catch logs it and the whole attempt yields null, while keys read through
		    // optIntField or optStringField fall back to 0 or null.
		    for (int i = 0, size = sArr.length(); i < size; i++) {
		    	JSONObject sObj = sArr.getJSONObject(i);
		    	
		    	AdGroup group = new AdGroup();
		    	group.setGroupId(sObj.getInt("sid"));
		    	group.setType(ConfigLoader.optIntField(sObj, "fix"));
		    	group.setWeight(sObj.getInt("percent"));
		    	group.setMaxShows(sObj.getInt("impression"));
		    	group.setMaxPerPeriod(ConfigLoader.optIntField(sObj, "showfrequency"));
		    	group.setIntervalSeconds(ConfigLoader.optIntField(sObj, "showintval"));
		    	group.setPeriodSeconds(ConfigLoader.optIntField(sObj, "showcycle"));
		    	
		    	try {
			    	// Per-group counters are stored as three ';'-separated parts, e.g. "5;2;123"
			    	// sets shownCount 5, showCount 2 and lastShownTime 123; a shorter string sets
			    	// the fields before the missing part and the index error is ignored.
			    	String logStr = AdFileStore.getInstance().readText(this.cacheKey, "solutionlog_" + String.valueOf(group.getGroupId()));
					if ((logStr != null) && (logStr.length() > 0)) {
						String[] logArr = logStr.split(";");
						group.shownCount = DeviceUtils.parseIntSafe(logArr[0]);
						group.showCount = DeviceUtils.parseIntSafe(logArr[1]);
						group.lastShownTime = DeviceUtils.parseLongSafe(logArr[2]);
					}
				}
				catch (Exception e) {
				}
		    	
		    	JSONArray bArr = sObj.getJSONArray("banner");
		    	
			    for (int j = 0, jSize = bArr.length(); j < jSize; j++) {
			    	JSONObject bObj = bArr.getJSONObject(j);
			    	
			    	AdBanner banner = new AdBanner();
			    	
			    	// Banners take the base size chosen above for box or full.
			    	banner.setBaseWidth(screenWidth);
			    	banner.setBaseHeight(screenHeight);
			    	
			    	String tmpStr = ConfigLoader.optStringField(bObj, "bgcolor");
			    	// An absent or empty bgcolor falls back to the zone's colour.
			    	if ((tmpStr != null) && (tmpStr.length() != 0)) {
				    	banner.setColorFromHex(tmpStr);
			    	}
			    	else {
			    		banner.setColor(zone.getColor());
			    	}
			    	
			    	banner.setPackageMd5(ConfigLoader.optStringField(bObj, "pmd5"));
			    	banner.setPackageUrl(ConfigLoader.optStringField(bObj, "packageurl"));
			    	
			    	int transition = ConfigLoader.optIntField(bObj, "transition");
			    	
			    	// 0, which is also what an absent key gives, takes the zone's transition, 3 is
			    	// mapped to 2 and any other value is kept; e.g. 3 gives 2 and 5 gives 5.
			    	if (transition == 0) {
			    		banner.setTransition(zone.getTransition());
			    	}
			    	else if (transition == 3) {
			    		banner.setTransition(2);
			    	}
			    	else {
			    		banner.setTransition(transition);
			    	}
			    	
			    	banner.setShowSeconds(bObj.getInt("intval"));
			    	banner.setBannerId(bObj.getInt("bid"));
			    	banner.setPercent(bObj.getInt("percent"));
			    	banner.setTrackUrl(bObj.getString("track"), context);
			    	
			    	bObj.getInt("action");
			    	
			    	banner.setStartTime(bObj.getString("sday"));
			    	banner.setEndTime(bObj.getString("eday"));
			    	
			    	JSONArray cArr = bObj.getJSONArray("slice");
			    	
				    // Each slice yields one creative with base, portrait and landscape geometry,
				    // md5 values and sources, all optional; only click is required.
				    for (int m = 0, mSize = cArr.length(); m < mSize; m++) {
				    	JSONObject cObj = cArr.getJSONObject(m);
				    	
				    	AdCreative creative = new AdCreative();
				    	
				    	creative.setBaseWidth(ConfigLoader.optIntField(cObj, "width"));
				    	creative.setBaseHeight(ConfigLoader.optIntField(cObj, "height"));
				    	creative.setOffsetX(ConfigLoader.optIntField(cObj, "x"));
				    	creative.setOffsetY(ConfigLoader.optIntField(cObj, "y"));
				    	creative.setPortraitWidth(ConfigLoader.optIntField(cObj, "vwidth"));
				    	creative.setPortraitHeight(ConfigLoader.optIntField(cObj, "vheight"));
				    	creative.setPortraitX(ConfigLoader.optIntField(cObj, "vx"));
				    	creative.setPortraitY(ConfigLoader.optIntField(cObj, "vy"));
				    	creative.setLandscapeWidth(ConfigLoader.optIntField(cObj, "hwidth"));
				    	creative.setLandscapeHeight(ConfigLoader.optIntField(cObj, "hheight"));
				    	creative.setLandscapeX(ConfigLoader.optIntField(cObj, "hx"));
				    	creative.setLandscapeY(ConfigLoader.optIntField(cObj, "hy"));
				    	
				    	creative.setMd5(ConfigLoader.optStringField(cObj, "md5"));
				    	creative.setPortraitMd5(ConfigLoader.optStringField(cObj, "vmd5"));
				    	creative.setLandscapeMd5(ConfigLoader.optStringField(cObj, "hmd5"));
				    	creative.setSrc(ConfigLoader.optStringField(cObj, "src"));
				    	creative.setPortraitSrc(ConfigLoader.optStringField(cObj, "vsrc"));
				    	creative.setLandscapeSrc(ConfigLoader.optStringField(cObj, "hsrc"));
				    	
				    	creative.setClickUrl(cObj.getString("click"), context);
				    	
				    	banner.addCreative(creative);
				    }
				    
				    group.addBanner(banner);
			    }
			    
			    zone.addGroup(group);
		    }
		    
		    return zone;
		}
		catch (Exception e) {
			// Any exception, such as a failed fetch, bad JSON or a missing required key, is logged
			// here and the attempt yields null.
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static int optIntField(JSONObject obj, String fieldName) {
		// An absent key, or a value that can't be read as an int, gives 0, so a caller cannot tell
		// 0 from missing.
		if (!obj.has(fieldName)) {
			return 0;
		}
		
		try {
			return obj.getInt(fieldName);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	private static String optStringField(JSONObject obj, String fieldName) {
		// An absent key gives null, which callers must handle, as the bgcolor check does.
		if (!obj.has(fieldName)) {
			return null;
		}
		
		try {
			return obj.getString(fieldName);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
