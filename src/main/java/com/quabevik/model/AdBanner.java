/*
 * Holds one banner's schedule, tracking URL, package location and checksum, display settings,
 * rotation share and creatives. AdGroup.addBanner sets the owning group, and AdGroup.pickBanner
 * reads bannerId, percent and the parsed start and end millis to choose a banner.
 */
package com.quabevik.model;

import android.content.Context;

import com.quabevik.cache.DeviceUtils;
import com.quabevik.util.AdHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Ad banner model.
 */
public final class AdBanner extends AdHelper {
    public int showCount;
    public String startTime;
    public String endTime;
    /**
     * Epoch milliseconds parsed in the device's default time zone, and package-private so
     * AdGroup's time-window check can read them. They stay 0 until a parse succeeds, and an
     * endMillis of 0 makes that check treat the banner as already ended.
     */
    long startMillis;
    long endMillis;
    private String packageUrl;
    private String trackUrl;
    private String packageMd5;
    private AdGroup group;
    private int transition;
    private int showSeconds;
    /**
     * A rotation id that matches two banners resolves to the first one added to the group.
     */
    private int bannerId;
    /**
     * AdGroup.pickBanner repeats bannerId this many times in its shuffled list, so zero or a
     * negative value leaves the banner out.
     */
    private int percent;
    private ArrayList creatives;

    public final String getTrackUrl() {
        return trackUrl;
    }

    /**
     * A null trackUrl leaves the previous value. The device id is the replaceAll replacement
     * string, where '$' and '\' have special meaning.
     */
    public final void setTrackUrl(String trackUrl, Context context) {
        if (trackUrl != null) {
            String uid = DeviceUtils.getDeviceId(context);
            this.trackUrl = trackUrl.trim().replaceAll(AdZone.UUID_PLACEHOLDER, uid);
        }
    }

    public final String getPackageMd5() {
        return packageMd5;
    }

    public final void setPackageMd5(String packageMd5) {
        this.packageMd5 = packageMd5;
    }

    public final String getPackageUrl() {
        return packageUrl;
    }

    public final void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public final void setStartTime(String startTime) {
        // The string is stored before parsing, so a bad or null value still replaces startTime
        // while startMillis keeps its earlier value. The exception is swallowed.
        try {
            this.startTime = startTime;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.startMillis = format.parse(startTime).getTime();
        } catch (Exception e) {
        }
    }

    public final void setEndTime(String endTime) {
        try {
            this.endTime = endTime;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.endMillis = format.parse(endTime).getTime();
        } catch (Exception e) {
        }
    }

    public final AdGroup getGroup() {
        return group;
    }

    public final void setGroup(AdGroup group) {
        this.group = group;
    }

    public final int getTransition() {
        return transition;
    }

    public final void setTransition(int transition) {
        this.transition = transition;
    }

    public final int getShowSeconds() {
        return showSeconds;
    }

    public final void setShowSeconds(int showSeconds) {
        this.showSeconds = showSeconds;
    }

    public final int getBannerId() {
        return bannerId;
    }

    public final void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public final int getPercent() {
        return percent;
    }

    public final void setPercent(int percent) {
        this.percent = percent;
    }

    public final void addCreative(AdCreative creative) {
        // Created on first add, so getCreatives returns null until then.
        if (this.creatives == null) {
            this.creatives = new ArrayList();
        }
        this.creatives.add(creative);
    }

    public final ArrayList getCreatives() {
        return creatives;
    }
}
