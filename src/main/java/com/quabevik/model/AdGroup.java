package com.quabevik.model;

import com.quabevik.cache.DeviceUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Ad group (广告单元) model.
 */
public final class AdGroup {
    /**
     * These are package-private because AdZone reads weight, maxShows, type and groupId directly.
     * type 1 marks a fixed group.
     */
    int groupId;
    int weight;
    int maxShows;
    int type;
    /**
     * Time of last display
     */
    public long lastShownTime;
    /**
     * Impressions in the current period
     */
    public int showCount;
    public int shownCount;
    private int maxPerPeriod;
    private int intervalSeconds;
    private int periodSeconds;
    private ArrayList banners;
    /**
     * Shuffled banner ids, repeated by percent
     */
    private ArrayList randomIds;
    /**
     * Rotation pointer
     */
    private int rotationIndex = 0;

    /**
     * -1 means no per-period limit. 0 blocks every show inside a period.
     */
    public final void setMaxPerPeriod(int maxPerPeriod) {
        this.maxPerPeriod = maxPerPeriod;
    }

    public final int getIntervalSeconds() {
        return intervalSeconds;
    }

    public final void setIntervalSeconds(int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public final void setPeriodSeconds(int periodSeconds) {
        this.periodSeconds = periodSeconds;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public final int getGroupId() {
        return groupId;
    }

    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public final void setWeight(int weight) {
        this.weight = weight;
    }

    public final void setMaxShows(int maxShows) {
        this.maxShows = maxShows;
    }

    public final void addBanner(AdBanner banner) {
        if (banner == null) {
            return;
        }
        if (banners == null) {
            banners = new ArrayList();
        }
        // Sets the back-reference so each banner knows its group.
        banner.setGroup(this);
        banners.add(banner);
    }

    public final ArrayList getBanners() {
        return banners;
    }

    /**
     * index here is a list index, not the value from AdBanner.getBannerId(). An out-of-range index
     * throws.
     */
    public final AdBanner getBanner(int index) {
        if (banners != null) {
            return (AdBanner) banners.get(index);
        }
        return null;
    }

    /**
     * Uses the mode that skips banners outside their time window.
     */
    public final AdBanner nextBanner() {
        return pickBanner(-1);
    }

    /**
     * Pick the next banner from the shuffled banner id list.
     * 1 = take the next id regardless of the banner's start and end time;
     * any other value = skip banners outside their start and end time.
     */
    public final AdBanner pickBanner(int rotationMode) {
        AdBanner result = null;
        // Built once: each banner's id is repeated percent times, then shuffled. Percents 30 and
        // 70 give 100 entries, 30 of one and 70 of the other. Banners must have been added, or
        // this throws.
        if (randomIds == null) {
            randomIds = new ArrayList();
            int size = banners.size();
            ArrayList candidates = new ArrayList();
            for (int i = 0; i < size; i++) {
                AdBanner banner = (AdBanner) banners.get(i);
                int count = banner.getPercent();
                DeviceUtils.logMessage("start createRandomBannerIDArrayList ->percent=" + count);
                for (int j = 0; j < count; j++) {
                    candidates.add(Integer.valueOf(banner.getBannerId()));
                }
            }
            Random r = new Random(System.currentTimeMillis());
            while (candidates.size() > 0) {
                Integer bid = (Integer) candidates.remove(r.nextInt(candidates.size()));
                randomIds.add(bid);
            }
        }

        int bannerId;
        int i;
        AdBanner banner;
        if (rotationMode == 1) {
            // Advances before reading, so the first call returns the entry at index 1, not 0. With
            // no ids at all, get(0) throws.
            rotationIndex++;
            if (rotationIndex > randomIds.size() - 1) {
                rotationIndex = 0;
            }
            bannerId = ((Integer) randomIds.get(rotationIndex)).intValue();
            for (i = 0; i < banners.size(); i++) {
                banner = (AdBanner) banners.get(i);
                if (bannerId == banner.getBannerId()) {
                    result = banner;
                    break;
                }
            }
        } else {
            // At most one pass, so a group with no banner in its time window cannot loop forever
            for (int checked = 0; rotationIndex < randomIds.size() && checked < randomIds.size(); checked++) {
                bannerId = ((Integer) randomIds.get(rotationIndex)).intValue();
                rotationIndex++;
                if (rotationIndex > randomIds.size() - 1) {
                    rotationIndex = 0;
                }
                for (i = 0; i < banners.size(); i++) {
                    banner = (AdBanner) banners.get(i);
                    if (bannerId == banner.getBannerId()) {
                        // The banner must be strictly after its start and not after its end. An
                        // endMillis of 0 means the banner counts as ended.
                        boolean hasStarted = System.currentTimeMillis() - banner.startMillis > 0L;
                        boolean hasEnded = System.currentTimeMillis() - banner.endMillis > 0L;
                        if (hasStarted && !hasEnded) {
                            result = banner;
                            break;
                        }
                    }
                }
                if (result != null) {
                    break;
                }
            }
            if (rotationIndex > randomIds.size() - 1) {
                rotationIndex = 0;
            }
        }
        return result;
    }

    /**
     * Check if this group is still available for display.
     */
    public final boolean isAvailable() {
        if (type == 1) {// Fixed groups are always available
            return true;
        }
        // Total impression limit reached -> skip
        if (this.maxShows > 0 && this.shownCount >= this.maxShows) {
            return false;
        }
        long now = System.currentTimeMillis();
        long daysSinceLastShow = DeviceUtils.daysBetween(now, this.lastShownTime);
        // periodSeconds becomes whole days by integer division: 172800 gives 2, and anything under
        // 86400 gives 0, so every call then starts a new period. Before the first show
        // lastShownTime is 0, which also counts as a new period.
        if (daysSinceLastShow >= this.periodSeconds / (3600 * 24)) {
            // New time period, reset counter
            this.showCount = 0;
            return true;
        } else {
            if (this.maxPerPeriod != -1 && this.showCount >= this.maxPerPeriod) {
                // Per-period limit exceeded -> skip
                return false;
            }
            if (this.intervalSeconds > 0 && now - this.lastShownTime < this.intervalSeconds * 1000) {
                // Interval not elapsed -> skip
                return false;
            }
        }
        return true;
    }

    /**
     * Record that this group was just shown.
     */
    public final void recordShown() {
        // With an interval set, the time only moves once the interval has passed, so an early show
        // does not push the next allowed show later.
        if (this.intervalSeconds > 0) {
            long now = System.currentTimeMillis();
            if (now - this.lastShownTime >= this.intervalSeconds * 1000) {
                this.lastShownTime = System.currentTimeMillis();
            }
        } else {
            this.lastShownTime = System.currentTimeMillis();
        }
    }
}
