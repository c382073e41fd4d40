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
    public int bannerId;
    public String startTime;
    public String endTime;
    /**
     * Package-private so AdGroup.pickBanner can test the time window. Both stay 0 until a time
     * parses, and an endMillis of 0 makes the banner count as ended.
     */
    long startMillis;
    long endMillis;
    private String title;
    private String content;
    private String link;
    private AdGroup group;
    private int priority;
    private int limit;
    /**
     * This is the value AdGroup shuffles and matches against; it is not the banner's index in the
     * group list.
     */
    private int rank;
    private int percent;
    private ArrayList creatives;

    public final String getContent() {
        return content;
    }

    /**
     * A null content leaves the previous value. The device id is the replaceAll replacement
     * string, where '$' and '\' have special meaning.
     */
    public final void setContent(String content, Context context) {
        if (content != null) {
            String uid = DeviceUtils.getDeviceId(context);
            this.content = content.trim().replaceAll(AdZone.UUID_PLACEHOLDER, uid);
        }
    }

    public final String getLink() {
        return link;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setStartTime(String startTime) {
        try {
            // The text is kept even when parsing fails, and startMillis then keeps its old value.
            // Times are read in the device's default time zone.
            this.startTime = startTime;
            // A new SimpleDateFormat on each call, since instances are not thread-safe to share.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.startMillis = format.parse(startTime).getTime();
        } catch (Exception e) {
        }
    }

    public final void setEndTime(String endTime) {
        try {
            // Same rules as setStartTime; endMillis keeps its old value if parsing fails.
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

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final int getLimit() {
        return limit;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final int getRank() {
        return rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final int getPercent() {
        return percent;
    }

    public final void setPercent(int percent) {
        this.percent = percent;
    }

    public final void addCreative(AdCreative creative) {
        if (this.creatives == null) {
            this.creatives = new ArrayList();
        }
        this.creatives.add(creative);
    }

    public final ArrayList getCreatives() {
        return creatives;
    }
}
