/*
 * Replays tracking URLs saved in files under the loglistener directory, one GET per line, on a
 * worker thread started only when that directory holds files. Files are taken in the order of the
 * number in their name; each is read whole into lines, the lines are sent one per 100 ms pass, and
 * the file is deleted once its lines are used up. The worker stops when no file remains or on the
 * first exception.
 */
package com.quabevik.cache;

import java.io.File;
import java.util.ArrayList;

public final class LogSender implements Runnable {
	
	private static LogSender instance;
	private boolean shouldRun;
	
	private ArrayList lines;
	private File[] files;
	private ArrayList timestamps;
	private String curFileName = null;
	private Thread worker;
	
	public static LogSender getInstance() {
		if (LogSender.instance == null) {
			LogSender.instance = new LogSender();
		}
		
		return LogSender.instance;
	}
	
	private LogSender() {
		this.shouldRun = true;
		this.lines = new ArrayList();
		
		try {
			// Without the directory, or with it empty, no worker starts and the instance stays
			// idle.
			File logDir = new File(AdFileStore.getInstance().getRootDir(), "loglistener");
			
			if ((!logDir.exists()) || (!logDir.isDirectory())) {
				return;
			}
			
			this.files = logDir.listFiles();
			
			if (this.files.length > 0) {
				this.shouldRun = true;
				
				this.worker = new Thread(this);
				this.worker.start();
			}
		}
		catch (Exception e) {
		}
	}
	
	public final void run() {
		while (this.shouldRun) {
			try {
				if (this.timestamps == null) {
					// Collect the log file names as timestamps, newest first
					this.timestamps = new ArrayList();
					
					int len = this.files.length;
					for (int i = 0; i < len; i++) {
						String fileName = this.files[i].getName();
						long timestamp = DeviceUtils.parseLongSafe(fileName);
						
						if (this.timestamps.size() == 0) {
							this.timestamps.add(new Long(timestamp));
						}
						else {
							boolean found = false;
							
							int len1 = this.timestamps.size();
							// Insertion sort: each timestamp goes before the first one not larger,
							// e.g. files 5, 9, 7 give [5], then [9, 5], then [9, 7, 5].
							for (int j = 0; j < len1; j++) {
								long tmp = ((Long)this.timestamps.get(j)).longValue();
								
								if (timestamp >= tmp) {
									this.timestamps.add(j, new Long(timestamp));
									found = true;
									break;
								}
							}
							
							if (!found) {
								this.timestamps.add(new Long(timestamp));
							}
						}
					}
				}
				
				if (this.lines.size() == 0) {
					// A file is deleted only after all its lines were sent, so if the process ends
					// midway the file is still there and its lines are sent again the next time a
					// worker starts.
					if (this.curFileName != null) {
						AdFileStore.getInstance().deleteEntry("loglistener", this.curFileName);
					}
					
					if (this.timestamps.size() > 0) {
						long tmp = ((Long)this.timestamps.remove(0)).longValue();
						this.curFileName = String.valueOf(tmp);
						
						DeviceUtils.logMessage("NatLogListener curFileName=" + this.curFileName);
						
						String str = AdFileStore.getInstance().readText("loglistener", this.curFileName);
						if ((str != null) && (str.length() > 0)) {
							String[] linesArr = str.split("\n");
							
							int len1 = linesArr.length;
							for (int i = 0; i < len1; i++) {
								String line = linesArr[i];
								if (line != null) {
									this.lines.add(line);
								}
							}
						}
					}
					else {
						// The last file has just been deleted above, so nothing is left and the
						// worker ends.
						this.shouldRun = false;
					}
				}
				else {
					String urlStr = (String)this.lines.remove(0);
					// A failing ping throws into the catch below, which stops the worker and
					// leaves the current file in place.
					RequestQueue.pingUrl(urlStr);
				}
				
				Thread.sleep(100);
			}
			catch (Exception e) {
                this.shouldRun = false;
			}
		}
	}
	
}
