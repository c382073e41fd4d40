package com.quabevik.model;

import com.quabevik.util.AdHelper;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

/**
 * Ad zone (广告位) model.
 */
public final class AdZone extends AdHelper {
    public String logKey;
    public int cacheDays;
    public int version;
    public int gpsTimeout;
    public int retrieveInterval;
    public int logInterval;
    public String reportUrl = "http://203.0.113.10/logs/p_test.php";
    // Regex for the {ASUUID} placeholder, replaced with the device id
    public static String UUID_PLACEHOLDER = "\\{ASUUID\\}";
    private int showSeconds;
    private int transition;
    private int switchPercent = 100;
    /**
     * Random mode is on when this is 1
     */
    private int randomMode = 1;
    private int imageTimeout;
    private int layoutMode = 0;
    /**
     * Ad groups
     */
    private ArrayList groupList;
    /**
     * Shuffled group IDs, repeated by weight
     */
    private ArrayList randomOrder;

    public final void setSwitchPercent(int switchPercent) {
        this.switchPercent = switchPercent;
    }

    public final int getSwitchPercent() {
        return switchPercent;
    }

    public final void setRandomMode(int randomMode) {
        this.randomMode = randomMode;
    }

    public final boolean isRandomMode() {
        return this.randomMode == 1;
    }

    /**
     * Milliseconds the full-screen ad may wait for its image.
     */
    public final int getImageTimeout() {
        return imageTimeout;
    }

    public final void setImageTimeout(int imageTimeout) {
        this.imageTimeout = imageTimeout;
    }

    public final String getLogKey() {
        return logKey;
    }

    public final int getLayoutMode() {
        return layoutMode;
    }

    public final void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public final void setUnusedCount(int unusedCount) {
        // No-op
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

    public final ArrayList<AdGroup> getGroups() {
        return groupList;
    }

    public final void addGroup(AdGroup group) {
        if (group == null) {
            return;
        }
        if (groupList == null) {
            groupList = new ArrayList();
        }
        groupList.add(group);
    }

    public final AdGroup getGroup(int index) {
        if (groupList != null) {
            return (AdGroup) groupList.get(index);
        }
        return null;
    }

    /**
     * Find the first fixed group in this ad zone and pick its next banner.
     */
    public final AdBanner getFixedBanner() {
        // groupList stays null until the first addGroup, so a zone with no groups throws here.
        // Only the first fixed group (type 1) is used, and its banner is picked without checking
        // start and end times.
        int size = groupList.size();
        for (int i = 0; i < size; i++) {
            AdGroup group = (AdGroup) groupList.get(i);
            if (group.type == 1) {// Fixed group
                return group.pickBanner(1);
            }
        }
        return null;// No fixed group
    }

    public final ArrayList getRandomOrder() {
        return randomOrder;
    }

    private AdGroup findGroupById(int groupId) {
        int size = groupList.size();
        for (int i = 0; i < size; i++) {
            AdGroup group = (AdGroup) groupList.get(i);
            // Fixed groups never match, so pickGroup never returns a fixed group.
            if (group.type != 1 && groupId == group.groupId) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns the group at the given position of the weighted shuffled order; fixed groups are left out.
     */
    public final AdGroup pickGroup(int position) {
        // The order is built once and cached, so later changes to groups or weights are not
        // reflected.
        if (randomOrder == null) {
            // Group weight determines how many times it appears
            randomOrder = new ArrayList();
            int size = groupList.size();
            ArrayList tempIds = new ArrayList();
            for (int i = 0; i < size; i++) {
                AdGroup group = (AdGroup) groupList.get(i);
                if (group.type == 1)
                    continue;// Skip fixed groups
                // Example: weights A=2 and B=1 give three entries, A, A and B, before shuffling.
                // Groups with weight 0 or less never appear.
                for (int j = 0; j < group.weight; j++) {
                    tempIds.add(Integer.valueOf(group.groupId));
                }
            }
            // Seeded from the clock, so two orders built in the same millisecond are identical.
            Random r = new Random(System.currentTimeMillis());
            while (tempIds.size() > 0) {
                Integer id = (Integer) tempIds.remove(r.nextInt(tempIds.size()));
                randomOrder.add(id);
            }
        }
        int groupId = -1;
        // A position at or past the end, which is every position when all weights are 0, looks up
        // id -1. That returns null unless a non-fixed group has that id.
        if (position < randomOrder.size()) {
            Integer id = (Integer) randomOrder.get(position);
            groupId = id.intValue();
        }
        return findGroupById(groupId);
    }

    /**
     * Fills in missing group weights, then returns the banner ids of all groups
     * in shuffled order.
     */
    public final Vector buildRotation() {
        // Writes the filled-in weights onto the groups themselves, so a later call sees those
        // groups as already weighted.
        final int size = groupList.size();
        final ArrayList unassignedGroups = new ArrayList();
        int totalWeightAssigned = 0;
        int totalMaxShows = 0;

        // Collect groups with no weight set
        for (int i = 0; i < size; i++) {
            AdGroup group = (AdGroup) groupList.get(i);
            if (group.weight == 0) {
                unassignedGroups.add(group);
            } else {
                totalWeightAssigned += group.weight;
            }
        }

        // If unassigned groups exist, distribute remaining weight
        int unassignedCount = unassignedGroups.size();
        if (unassignedCount > 0) {
            if (unassignedCount == 1) {
                AdGroup g = (AdGroup) unassignedGroups.get(0);
                // A lone unweighted group gets whatever is left of 100, e.g. 100 - 70 = 30.
                g.weight = 100 - totalWeightAssigned;
            } else {
                int remainingWeight = 100 - totalWeightAssigned;
                for (int j = 0; j < unassignedGroups.size(); j++) {
                    AdGroup group = (AdGroup) unassignedGroups.get(j);
                    totalMaxShows += group.maxShows;
                }
                for (int j = 0; j < unassignedGroups.size(); j++) {
                    AdGroup group = (AdGroup) unassignedGroups.get(j);
                    // Splits the remainder by maxShows with integer division, so rounding can
                    // leave part unused: a remainder of 50 with maxShows 1 and 2 gives 16 and 33.
                    // If all these groups have maxShows 0, this divides by zero.
                    group.weight = remainingWeight * group.maxShows / totalMaxShows;
                }
            }
        }

        // Build banner id list
        Vector bannerIds = new Vector();
        for (int group = 0; group < groupList.size(); group++) {
            AdGroup currentGroup = (AdGroup) groupList.get(group);
            Vector groupBannerIds = buildBannerIds(currentGroup);
            for (int b = 0; b < groupBannerIds.size(); b++) {
                bannerIds.add(groupBannerIds.get(b));
            }
        }
        // Shuffle for random banner order
        bannerIds = shuffle(bannerIds);
        return bannerIds;
    }

    // Shuffle vector elements
    private static Vector shuffle(Vector source) {
        if (source == null) {
            return null;
        }
        Vector result = new Vector();
        Random r = new Random(System.currentTimeMillis());
        // Removes every element from source, leaving it empty. The caller gets a new vector.
        while (source.size() > 0) {
            Object o = source.remove(r.nextInt(source.size()));
            result.add(o);
        }
        return result;
    }

    /**
     * Repeats each banner's id in proportion to its share of the group weight, rounding down.
     * Weight 50 with percents 30 and 70 gives 15 and 35 entries. A group whose banner percents sum
     * to 0 throws ArithmeticException.
     */
    private static Vector buildBannerIds(AdGroup adGroup) {
        Vector result = new Vector();
        ArrayList banners = adGroup.getBanners();

        int totalPercent = 0;
        for (int i = 0; i < banners.size(); i++) {
            totalPercent += ((AdBanner) banners.get(i)).getPercent();
        }

        for (int b = 0; b < banners.size(); b++) {
            AdBanner banner = (AdBanner) banners.get(b);
            int count = adGroup.weight * banner.getPercent() / totalPercent;
            for (int i = 0; i < count; i++) {
                result.add(Integer.valueOf(banner.getBannerId()));
            }
        }
        return result;
    }

    /**
     * Returns every banner of every group, in group order and then banner order.
     */
    public final ArrayList buildBannerIndexList() {
        ArrayList result = new ArrayList();
        Vector randomIds = new Vector();

        for (int g = 0; g < groupList.size(); g++) {
            AdGroup adGroup = (AdGroup) groupList.get(g);
            ArrayList banners = adGroup.getBanners();
            for (int b = 0; b < banners.size(); b++) {
                AdBanner banner = (AdBanner) banners.get(b);
                int count = adGroup.weight * banner.getPercent() / 100;
                for (int i = 0; i < count; i++) {
                    int index = result.size();
                    randomIds.add(Integer.valueOf(index));
                }
                result.add(banner);
            }
        }
        return result;
    }
}
