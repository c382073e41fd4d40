package com.quabevik.main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.quabevik.model.AdZone;

/**
 * Process-wide full-screen ad overlay. The single instance is created lazily without locking, so
 * getInstance must be called from one thread.
 */
public class QuabevikFullAd implements Runnable {
	private static QuabevikFullAd instance;
	private WindowManager wm;  //当前执行的windows的对象
	QuabevikBannerAd quabevikFull; //全屏的bannerView
	int intval;  //当前展示时间间隔
	boolean init = false;
	private Thread thread;  //全屏最小时间的线程
	
	public static QuabevikFullAd getInstance(){
		if(instance == null){
			instance = new QuabevikFullAd();
		}
		return instance;
	}
	
	private QuabevikFullAd() {
		;
	}





	/**
	 * 初始化广告参数
	 * @param cID	唯一标识code
	 */
	public void init(final Context context, String cID) {
		
		// Further init calls are ignored until release or the ticker clears the thread.
		if(thread !=null) return;
		
		time = 0;
		flag = false;
		thread  = new Thread(this);
		// -2 asks for the design size code in the request.
		quabevikFull = new QuabevikBannerAd(context, cID, -2);
		
		init=false;
		long currentTime = System.currentTimeMillis();
		
		quabevikFull.setLoadOverCallback(new FullAdCallback(this,currentTime,context));
		quabevikFull.setFullAdCallbackBannerView(new FullAdLoadCallback(this));
	}

	
	FullAdListener listener;
	public void setFullAdListener(FullAdListener listener){
		this.listener = listener;
	}
	
	/**
	 * Called with the loaded AdZone; a show time of zero or less becomes 2. Adds the banner
	 * as a full-screen window and starts the one-second ticker. Any failure is swallowed without
	 * notifying the listener.
	 */
	final void addView(Context context, Object object){
		intval = ((AdZone)object).getShowSeconds();
		if(intval <=0){
			intval = 2;
		}
		quabevikFull.setBackgroundColor(((AdZone)object).getColor());
		try {
			wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;// 系统窗口，非touch聚焦，可相应非touch外的事件（例如按home健监听）
			params.format = PixelFormat.RGBA_8888;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			params.width = WindowManager.LayoutParams.FILL_PARENT;
			params.height = WindowManager.LayoutParams.FILL_PARENT;
			wm.addView(quabevikFull, params);  //调用父窗口中的addView
			flag = true;
			// A Thread starts only once, so a second addView without a new init throws here and is
			// swallowed.
			thread.start();
			if(listener != null){
				listener.onShowFullAd();
			}
		} catch (Exception e) {
		}

	}
	


	/**
	 * Removes the overlay and stops the ticker; onDismissFullAd fires only if a view was attached.
	 */
	public synchronized void release(){
		try {
			time = 0;
			flag = false;
			if(wm !=null && quabevikFull!=null){
				wm.removeView(quabevikFull);
				wm = null;
				quabevikFull = null;
				if(listener !=null){
					listener.onDismissFullAd();
				}
			}
			quabevikFull = null;
			thread = null;
			System.gc();
		} catch (Exception e2) {
		}
	
	}
	
	private Handler handler = new FullAdHandler(this);

	private boolean flag = false;
	
	
	private static final String FullShowLastTimeFile = "fslast";
	
	@Override
	public void run() {

		
		// Posts elapsed seconds (1, 2, 3, ...) to the handler once a second until release clears
		// flag, or a later init has replaced this ticker.
		while (flag && thread == Thread.currentThread()) {
			
			try {
				++time;
				Message message = new Message();
				message.arg1 = time;
				handler.sendMessage(message);
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
		
		// Clears the slot so init can create a new overlay, unless a later init already has.
		if (thread == Thread.currentThread()) {
			thread = null;
		}

		
	}
	
	private int time  = 0;
}
