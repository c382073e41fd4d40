/*
 * Builds an ad request address from device parameters and a size code, hands it to ConfigLoader,
 * and lays itself out when the parsed zone comes back. Layout mode 0 adds a ViewFlipper driven by
 * BannerRotator, and other modes pick one banner by weighted id and show it as a BannerImageView.
 * Exposures are recorded through putLogToShowTimeHashMap, which appends to store files when the
 * network type is 0 and otherwise counts them per key and uploads them through LogUploadTask and
 * RequestQueue. release writes pending counts and tracking URLs to files, and hiding the view
 * stops the loader through finishBanner. The AdListener, if set, hears of success, failure and
 * switches, and BannerClickListener forwards clicks to it.
 */
package com.quabevik.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quabevik.cache.AdFileStore;
import com.quabevik.cache.ConfigListener;
import com.quabevik.cache.ConfigLoader;
import com.quabevik.cache.DeviceUtils;
import com.quabevik.cache.DownloadCallback;
import com.quabevik.cache.LogSender;
import com.quabevik.cache.RequestQueue;
import com.quabevik.cache.ScreenMetrics;
import com.quabevik.view.BannerImageView;
import com.quabevik.model.AdBanner;
import com.quabevik.model.AdGroup;
import com.quabevik.model.AdZone;
import com.quabevik.util.AdHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * A banner view that requests its ad configuration on construction and fills itself when
 * requestConfigCallback delivers an AdZone.
 */
public class QuabevikBannerAd extends FrameLayout implements ConfigListener{
	
	/**
	 * Size codes accepted as bannerSize; getUrlAdress sends the code as the "w" parameter and sets
	 * it as the ScreenMetrics screen type, while -1 and -2 let ScreenMetrics pick the value.
	 */
	public static final int QUABEVIK_SIZE_480x75 = 11;
	public static final int QUABEVIK_SIZE_720x110 = 12;
	public static final int QUABEVIK_SIZE_1080x160 = 13;
	public static final int QUABEVIK_SIZE_854x57 = 18;
	public static final int QUABEVIK_SIZE_1280x85 = 19;
	public static final int QUABEVIK_SIZE_1920x128 = 20;

	/**
	 * Used as the first field of every exposure log key and as the store folder for solution logs.
	 */
	String cID ;

	private ConfigLoader requestJSON;
	Context context;

	public QuabevikBannerAd(final Context context, String cID){
		// A size of -1 makes getUrlAdress send ScreenMetrics.detectScreenType as the size.
		this(context, cID, -1);
	}



	public QuabevikBannerAd(final Context context, String cID, int bannerSize) {
		super(context);

		this.context = context;
		// The Context is cast to Activity, so constructing with any other Context throws
		// ClassCastException; the display size goes into static ScreenMetrics fields shared by all
		// instances.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		ScreenMetrics.screenWidth = display.getWidth();
		ScreenMetrics.screenHeight = display.getHeight();
		setBackgroundColor(Color.TRANSPARENT);

		this.cID = cID;
		// The logging methods reach the store through AdFileStore.getInstance, so the store is
		// initialized here first.
		AdFileStore.init(context);


		String urlAdress = getUrlAdress(cID, bannerSize);

		// The loader receives this view as its ConfigListener and reports the parsed zone, or null
		// on failure, to requestConfigCallback.
		requestJSON = new ConfigLoader(context, cID, urlAdress, this);
	}


	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Both GONE and INVISIBLE stop the banner; making it VISIBLE again restarts nothing here.
		if(visibility == View.GONE || visibility == View.INVISIBLE){
			finishBanner();
		}

	}

	//=====================================private变量=======================================================
	HashMap showTimeHashMap = new HashMap();   //显示曝光次数的缓存
	/**
	 * Tracking URLs of shown banners, held until they are queued on RequestQueue or written to a
	 * loglistener file.
	 */
	private ArrayList tracks = new ArrayList();
	/**
	 * Cleared by release and finishBanner.
	 */
	boolean isThreadViewFlipperTrunRun = false;  //循环所有View的flipperturn线程的flag

	HashMap bannerViewHash;
	Vector bannerIndexVercor; //当前正在显示的Banner的组ID

	Vector defaultBannerIndexVector;//当前制定的默认Banner，通常是广告列表中的第一个作为默认。

	int bannerIndex;//当前正在显示的banner的index值。

	private final String COPYBANNERVIEW = "copy"; //复制View的前缀
	ViewFlipper viewFlipper = null;    //循环对象
	//=====================================私有变量end=======================================================

	BannerClickListener bannerOnClickListener = new BannerClickListener(this);
	/**
	 * Built lazily from the first switch percent seen and reused afterwards, so a later change of
	 * percent does not rebuild it.
	 */
	private ArrayList randomOnSwitchAdArrayList;
	private int randomOnSwitchAdIndex;




	/**
	 * Decides whether this showing calls onSwitchAd. A zone switch percent of 0 never switches and
	 * 100 or more always does. In between, a shuffled list of 100 flags holding that many ones is
	 * built once and cycled, so 30 gives exactly 30 switches per 100 calls.
	 */
	final void  listenerSwitch(AdBanner adBox){
		if(adBox ==null) return;
		try {
			boolean switchAd;
			// The percent is read from the zone field adbox, while the group type further down
			// comes from the banner argument.
			if(adbox.getSwitchPercent() == 0){
				switchAd = false;
			}else{
				switchAd  =true;

			}
			if(switchAd && adbox.getSwitchPercent() <100){
				// If building or reading the list throws, the empty catch leaves switchAd true.
				try {
					//创建一个乱序的
					if(randomOnSwitchAdArrayList == null){
						ArrayList inArrayList = new ArrayList();

						// With a percent of 30, indexes 0 to 29 get 1 and the other 70 get 0.
						for(int i=0;i<100;i++){
							if(i < adbox.getSwitchPercent() ){
								inArrayList.add(1);
							}else{
								inArrayList.add(0);
							}
						}

						randomOnSwitchAdArrayList = new ArrayList();
						Random random = new Random(System.currentTimeMillis());
						// Drawing random elements without replacement yields a uniform shuffle of
						// the 100 flags.
						while(inArrayList.size() >0){
							int index = random.nextInt(inArrayList.size());
							int i = (Integer) inArrayList.remove(index);
							DeviceUtils.logMessage("index="+index+",switchAd="+i);
							randomOnSwitchAdArrayList.add(i);
						}
					}

					// After 100 calls the index wraps to zero, so the same shuffled order repeats.
					if(randomOnSwitchAdIndex>=randomOnSwitchAdArrayList.size())
						randomOnSwitchAdIndex=0;

					int i = (Integer) randomOnSwitchAdArrayList.get(randomOnSwitchAdIndex++);
					DeviceUtils.logMessage("listenerSwitch randomOnSwitchAdIndex="+randomOnSwitchAdIndex+",switchAd="+i);
					switchAd = i!=0;
				} catch (Exception e) {

				}
			}

			if(switchAd){
				AdGroup group = adBox.getGroup();
				int type = group.getType();
				// Groups of type 1 never trigger onSwitchAd, even when the draw says to switch.
				if(type !=1 ){
					if(listener !=null){
						listener.onSwitchAd();
					}
				}
			}

		} catch (Exception e) {
			DeviceUtils.logMessage("onTurnAd error="+e.getMessage());
		}
	}

	/**
	 * The last zone passed to requestConfigCallback; it is null after a failed load.
	 */
	AdZone adbox;

	public AdZone getAdBox(){
		return adbox;
	}

	void setTestInfo(AdZone adbox){

	}

	/**
	 * The banner chosen in single-image mode; BannerImageCallback logs its exposure once its
	 * bitmap loads.
	 */
	AdBanner bannerFull;

	final void solutionLog(AdGroup group){
		// Stored under the key "solutionlog_" plus the group id, holding shownCount, showCount and
		// lastShownTime separated by semicolons.
		AdFileStore.getInstance().writeText(cID, "solutionlog_"+group.getGroupId(), group.shownCount+";"+group.showCount+";"+group.lastShownTime);
	}


	/**
	 * Each pending count becomes a "key,count" line appended to serverlog/log, and the tracking
	 * URLs go into a loglistener file named by the current milliseconds. Both collections are
	 * cleared, so a second call writes nothing.
	 */
	public synchronized void release(){
		isThreadViewFlipperTrunRun = false;
		if(showTimeHashMap.size()>0){
			Iterator iterator = showTimeHashMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry entry = (Map.Entry) iterator.next();
				String key =  (String) entry.getKey();
				Integer value =  (Integer) entry.getValue();
				AdFileStore.getInstance().appendText(SERVERLOGFOLDERNAME, SERVERLOGFILENAME, key+","+value+"\n");
			}
			showTimeHashMap.clear();
		}
		if(tracks.size() >0){
			String fileNameKey = System.currentTimeMillis()+"";

			StringBuffer buffer = new StringBuffer();

			for(int i=0;i< tracks.size();i++){
				String text = (String) tracks.get(i);
				buffer.append(text+"\n");
			}

			AdFileStore.getInstance().appendText(LOGLISTENERFOLDER, fileNameKey, buffer.toString());
			tracks.clear();
		}

	}

	public static final String SOLUTIONLOGNAME = "solutionlog_";
	private static final String SERVERLOGFOLDERNAME = "serverlog";  //记录log服务器log的文件目录

	private static final String SERVERLOGFILENAME = "log";  //记录log服务器log的文件名

	public static final String LOGLISTENERFOLDER = "loglistener";

	/**
	 * Starts at construction, so the first interval-driven upload waits one full logInterval after
	 * the view is built.
	 */
	private long sendLogToServerTime = System.currentTimeMillis();

	/**将曝光次数存入hashmap
	 * @param adBanner
	 */

	final void putLogToShowTimeHashMap(AdBanner adBanner, boolean mustSend){

		// Null banners are ignored. Otherwise the exposure is either written straight to files
		// (network type 0) or counted in showTimeHashMap and uploaded now or after the interval.
		if(adBanner == null) return;

		// The key is cID, group id and banner id joined by commas, for example "c1,5,12"; the
		// written lines append ",count" to it.
		String key = cID+","+adBanner.getGroup().getGroupId()+","+adBanner.getBannerId();

		//测试用
		testLog(key+","+(1)+"\n");
		//测试用

		if(adBanner.getTrackUrl()==null  || adBanner.getTrackUrl().length() <=0)
		{}
		else{
			// Null or empty tracking URLs are not collected.
			tracks.add(adBanner.getTrackUrl());
		}


		// Network type 0 is handled as offline: each exposure is appended at once as "key,1", and
		// tracking URLs go to a new loglistener file only once 11 or more have accumulated.
		if(DeviceUtils.getNetworkType2(context) == 0){
			int size = tracks.size();
			AdFileStore.getInstance().appendText(SERVERLOGFOLDERNAME, SERVERLOGFILENAME, key+","+(1)+"\n");
			if(size >10){
				String fileNameKey = System.currentTimeMillis()+"";

				StringBuffer buffer = new StringBuffer();

				for(int i=0;i< tracks.size();i++){
					String text = (String) tracks.get(i);
					buffer.append(text+"\n");
				}

				AdFileStore.getInstance().appendText(LOGLISTENERFOLDER, fileNameKey, buffer.toString());
				tracks.clear();
			}


		}else{
			// Online, counts accumulate per key, so three shows of banner 12 in group 5 store 3
			// under "c1,5,12".
			Integer showTime = (Integer) showTimeHashMap.get(key);
			if(showTime == null){
				showTime = 1;
			}else{
				showTime++;
			}
			showTimeHashMap.put(key, showTime);

			// mustSend uploads at once, whether or not the view is shown and however short the
			// interval, and it leaves sendLogToServerTime unchanged.
			if(mustSend){
				new LogUploadTask(this, SendLogType_Mer).execute();
				RequestQueue.getInstance().enqueue(tracks);
				tracks.clear();
				return;
			}

			// While the view is not shown, counts only accumulate until the next upload or
			// release.
			if(isShown()){
				long interval = System.currentTimeMillis() - sendLogToServerTime ;
				// logInterval is in seconds, so 30 allows at most one upload per 30000 ms while
				// shown.
				if(interval > adbox.logInterval * 1000 ){
					sendLogToServerTime = System.currentTimeMillis();
					new LogUploadTask(this, SendLogType_Mer).execute();
					RequestQueue.getInstance().enqueue(tracks);
					tracks.clear();
				}
			}
		}

	}

	private static final int DayToSeconds = 24*60*60*1000;

	public static final String SysDataFolderName = "sysdata";

	/**
	 * Static, so the 5 second throttle in requestConfigCallback applies across all banner instances.
	 */
	private static long readLogServerTime=0;
	private static final String SysDataFileName_DeleteResCacheLastTime = "delrescachelast";

	/**
	 * Type passed to LogUploadTask: 0 from exposure uploads here and 1 from the throttled upload
	 * in requestConfigCallback.
	 */
	private static final int SendLogType_Mer = 0;
	private static final int SendLogType_Nat = 1;

	//设置测试信息
	private void setTestInfoTextViewStr(String str){
		getTestInfoTextView().setText(str);
	}

	//调试信息
	private TextView testInfoTextView;
	public TextView getTestInfoTextView(){
		// Created lazily with this view's context; it is not added to the layout here.
		if(testInfoTextView == null){
			testInfoTextView = new TextView(context);
		}

		return testInfoTextView;
	}

	public void finishBanner(){
		// This stops rotation and loading only; pending logs stay in memory until release.
		isThreadViewFlipperTrunRun = false;
		requestJSON.stop();
	}

	/**
	 * bannerView over后的callback,依据需要加入callback
	 */
	DownloadCallback loadover;
	/**
	 * Receives the BannerImageView in single-image mode before it is added to this layout.
	 */
	DownloadCallback fullAdCallbackBannerView;

	/**
	 * May be null; every call site in this class checks it first.
	 */
	AdListener listener;

	private void testLog(String text){

	}

	public void setLoadOverCallback(DownloadCallback callback){
		// BannerImageCallback calls this with the zone when the single banner's bitmap has loaded.
		loadover = callback;
	}


	/**
	 * Called by ConfigLoader with the parsed zone, where null reports failure. Layout mode 0 builds a
	 * ViewFlipper rotated by BannerRotator and reports success only if some group is available.
	 * Any other mode shows a single image banner; an exception there reports failure too.
	 */
	@Override
	public void requestConfigCallback(AdZone adbox) {
		boolean hasOption = false;
		try {
			// The field is assigned before the null check, so after a failed load getAdBox returns
			// null.
			this.adbox = adbox;
			if(adbox == null){
				// With no listener, a null zone returns without adding any view.
				if(listener ==null ) return;
				listener.onReceiveFailed(QuabevikBannerAd.this);
				return;
			}

			int layoutMode = adbox.getLayoutMode(); //判断采用复写还是旋转模式。

			if(layoutMode == 0){
				// A single available group is enough to report success.
				for(AdGroup group : adbox.getGroups()){
					if(group.isAvailable()){
						hasOption = true;
						break;
					}
				}

				// The flipper takes the zone's width and height and is added before BannerRotator
				// gets this view and the zone.
				viewFlipper = new ViewFlipper(getContext());
				viewFlipper.setLayoutParams(new LayoutParams(this.adbox.getWidth(),this.adbox.getHeight()));
				addView(viewFlipper);
				new BannerRotator(this, adbox);

				// Exceptions thrown by the listener callbacks are swallowed here.
				try {

					if(hasOption){
						if(listener !=null){
							listener.onReceiveAd(this);
						}

					}else{
						if(listener !=null){
							listener.onReceiveFailed(this);
						}
					}
				} catch (Exception e2) {

				}

			}else{//使用简单复写模式

				try {
					Vector rotatorWeight = adbox.buildRotation();  //给出滚动模式的内容
					// An id repeated in the rotation vector is picked more often; [1,1,2] gives
					// id 1 two times in three. If no banner has the picked id, group 0 banner
					// 0 is shown.
					int bannerId = (Integer) rotatorWeight.get(Math.abs(new Random(System.currentTimeMillis()).nextInt(rotatorWeight.size())));

					// If the zone has no group 0 or no banner 0, this throws and the catch reports
					// onReceiveFailed.
					bannerFull = adbox.getGroup(0).getBanner(0);

					for(int i=0;i<adbox.buildBannerIndexList().size();i++){

						AdBanner bannerItem = (AdBanner) adbox.buildBannerIndexList().get(i);
						if(bannerItem.getBannerId() == bannerId){
							bannerFull = bannerItem;
							break;
						}
					}

					// A positive banner show time becomes the zone's, which
					// QuabevikFullAd reads as intval.
					if(bannerFull.getShowSeconds() >0){
						adbox.setShowSeconds(bannerFull.getShowSeconds());
					}

					// The callback passed here later calls loadover and logs the exposure with
					// mustSend true.
					BannerImageView bannerImageView = new BannerImageView(this.context, bannerFull, cID,new BannerImageCallback(this,adbox));

					if(fullAdCallbackBannerView !=null){
						fullAdCallbackBannerView.onResult(bannerImageView);
					}
					bannerImageView.setLayoutParams(new LayoutParams(this.adbox.getWidth(),this.adbox.getHeight()));
					addView(bannerImageView);
				} catch (Exception e) {
					if(listener !=null){
						listener.onReceiveFailed(this);
					}
				}
			}

			// The timestamp is updated even when the network type is 0, so an offline callback
			// also starts a new 5-second window.
			if(System.currentTimeMillis()-readLogServerTime > 5000){
				if(DeviceUtils.getNetworkType2(context) != 0){
					new LogUploadTask(this, SendLogType_Nat).execute();
					LogSender.getInstance();
					new ExpiredCacheCleaner(this).execute();
				}

				readLogServerTime = System.currentTimeMillis();
			}


		} catch (Exception e2) {
			// Any exception in the steps above, including the log block, is reported as
			// onReceiveFailed.
			if(listener !=null){
				listener.onReceiveFailed(this);
			}
		}
	}


	public void setFullAdCallbackBannerView(
			DownloadCallback fullAdCallbackBannerView) {
		this.fullAdCallbackBannerView = fullAdCallbackBannerView;
	}

	/**
	 * wid is the constructor's bannerSize. The six listed size codes and any other value except -1
	 * and -2 are sent unchanged and set the ScreenMetrics screen type; -1 sends detectScreenType
	 * and -2 sends chooseDesignSize.
	 */
	private String getUrlAdress(String cId, int wid){

		String adUrlAdressString="http://m.adserver.example/m?";
		// If building the parameters throws, the bare base address is returned with an empty
		// query.
		try {
			adUrlAdressString="http://m.adserver.example/m?";

			HashMap<String,String> parameterHash=AdHelper.buildDeviceParams(context);
			parameterHash.put("c", cId);

			switch(wid){
			case QUABEVIK_SIZE_480x75:
			case QUABEVIK_SIZE_720x110:
			case QUABEVIK_SIZE_1080x160:
			case QUABEVIK_SIZE_854x57:
			case QUABEVIK_SIZE_1280x85:
			case QUABEVIK_SIZE_1920x128:
				ScreenMetrics.setScreenType(wid);
				parameterHash.put("w", wid+"");
				break;
			case -1:
				parameterHash.put("w", ScreenMetrics.detectScreenType()+"");
				break;
			case -2:
				parameterHash.put("w", ScreenMetrics.chooseDesignSize()+"");
				break;
			default:
				ScreenMetrics.setScreenType(wid);
				parameterHash.put("w", wid+"");
			}




			// The query string is appended directly to the base address, which already ends with
			// "?".
			adUrlAdressString += AdHelper.buildQueryString(parameterHash).toString();


		} catch (Exception e) {
			e.printStackTrace();
		}


		return adUrlAdressString;
	}




	/**
	 * 打开Web界面
	 */
	public static void openWebView(Context context, String urlAddress){
		// Null or empty URLs are ignored; the URL reaches QuabevikBrowser as the "URLADDRESS" extra.
		if(urlAddress !=null && urlAddress.length()>0){
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putString("URLADDRESS", urlAddress);
			i.putExtras(b);
			// No new-task flag is set on the intent, so context is expected to be an Activity.
			i.setClass(context, QuabevikBrowser.class);
			context.startActivity(i);
		}

	}

	public void setAdListener(AdListener inListener) {
		// A zone that arrives before the listener is set has its result reported to no one.
		this.listener = inListener;
	}

}
