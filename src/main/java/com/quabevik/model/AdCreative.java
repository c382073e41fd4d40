package com.quabevik.model;

import android.content.Context;

import com.quabevik.cache.DeviceUtils;
import com.quabevik.cache.ScreenMetrics;
import com.quabevik.util.AdHelper;

/**
 * Ad creative (创意) model.
 */
public final class AdCreative extends AdHelper {
    private String name;
    private String description;
    private String imageUrl;
    private String htmlContent;
    private String linkUrl;
    private String text;
    private String clickUrl;
    private int fontSize;
    private int delay;
    private int loopCount;
    private int x;// x position in px
    private int y;// y position in px
    private int width;// Width in px
    private int height;// Height in px
    private int duration;

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getLinkUrl() {
        return linkUrl;
    }

    public final void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getX() {
        return x;
    }

    /**
     * The value passed is taken as dp and stored in pixels, so getX returns the converted value.
     * The same holds for y, width and height.
     */
    public final void setX(int x) {
        this.x = ScreenMetrics.dpToPx(x);
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = ScreenMetrics.dpToPx(y);
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = ScreenMetrics.dpToPx(width);
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = ScreenMetrics.dpToPx(height);
    }

    public final int getFontSize() {
        return fontSize;
    }

    public final void setFontSize(int fontSize) {
        // The font size is converted from dp as well, so it is stored in pixels rather than scaled
        // pixels.
        this.fontSize = ScreenMetrics.dpToPx(fontSize);
    }

    public final int getDuration() {
        return duration;
    }

    public final void setDuration2(int duration) {
        this.duration = ScreenMetrics.dpToPx(duration);
    }

    public final int getDelay() {
        return delay;
    }

    public final void setDelay(int delay) {
        this.delay = ScreenMetrics.dpToPx(delay);
    }

    public final int getLoopCount() {
        return loopCount;
    }

    public final void setLoopCount(int loopCount) {
        this.loopCount = ScreenMetrics.dpToPx(loopCount);
    }

    /**
     * Null is ignored and keeps the earlier text. Otherwise leading and trailing whitespace is
     * removed.
     */
    public final void setText(String text) {
        if (text != null) {
            this.text = text.trim();
        }
    }

    public final String getText() {
        return text;
    }

    /**
     * Replaces every {ASUUID} with the device id after trimming, and a null content keeps the
     * previous HTML. The id is the replaceAll replacement string, so '$' or '\' in it is read
     * specially.
     */
    public final void setHtmlContent(String content, Context context) {
        if (content != null) {
            String uid = DeviceUtils.getDeviceId(context);
            this.htmlContent = content.trim().replaceAll(AdZone.UUID_PLACEHOLDER, uid);
        }
    }

    public final String getHtmlContent() {
        return htmlContent;
    }

    public final void setDescription(String description) {
        if (description != null) {
            this.description = description.trim();
        }
    }

    public final String getDescription() {
        return description;
    }

    /**
     * As with the other text setters, null keeps the previous value.
     */
    public final void setClickUrl(String clickUrl) {
        if (clickUrl != null) {
            this.clickUrl = clickUrl.trim();
        }
    }

    public final String getClickUrl() {
        return clickUrl;
    }
}
