package com.quabevik.model;

import android.content.Context;

import com.quabevik.cache.DeviceUtils;
import com.quabevik.cache.ScreenMetrics;
import com.quabevik.util.AdHelper;

/**
 * Ad creative (创意) model.
 */
public final class AdCreative extends AdHelper {
    private String md5;
    private String portraitSrc;
    private String portraitMd5;
    private String clickUrl;
    private String landscapeMd5;
    private String src;
    private String landscapeSrc;
    private int landscapeX;
    private int landscapeWidth;
    private int landscapeHeight;
    private int portraitX;// x position in px
    private int portraitY;// y position in px
    private int portraitWidth;// Width in px
    private int portraitHeight;// Height in px
    private int landscapeY;

    public final String getPortraitMd5() {
        return portraitMd5;
    }

    public final void setPortraitMd5(String portraitMd5) {
        this.portraitMd5 = portraitMd5;
    }

    public final String getLandscapeMd5() {
        return landscapeMd5;
    }

    public final void setLandscapeMd5(String landscapeMd5) {
        this.landscapeMd5 = landscapeMd5;
    }

    public final String getMd5() {
        return md5;
    }

    public final void setMd5(String md5) {
        this.md5 = md5;
    }

    public final int getPortraitX() {
        return portraitX;
    }

    /**
     * The value passed is taken as dp and stored in pixels, so getPortraitX returns the converted
     * value. The same holds for the other portrait and landscape values.
     */
    public final void setPortraitX(int portraitX) {
        this.portraitX = ScreenMetrics.dpToPx(portraitX);
    }

    public final int getPortraitY() {
        return portraitY;
    }

    public final void setPortraitY(int portraitY) {
        this.portraitY = ScreenMetrics.dpToPx(portraitY);
    }

    public final int getPortraitWidth() {
        return portraitWidth;
    }

    public final void setPortraitWidth(int portraitWidth) {
        this.portraitWidth = ScreenMetrics.dpToPx(portraitWidth);
    }

    public final int getPortraitHeight() {
        return portraitHeight;
    }

    public final void setPortraitHeight(int portraitHeight) {
        this.portraitHeight = ScreenMetrics.dpToPx(portraitHeight);
    }

    public final int getLandscapeX() {
        return landscapeX;
    }

    public final void setLandscapeX(int landscapeX) {
        this.landscapeX = ScreenMetrics.dpToPx(landscapeX);
    }

    public final int getLandscapeY() {
        return landscapeY;
    }

    public final void setLandscapeY(int landscapeY) {
        this.landscapeY = ScreenMetrics.dpToPx(landscapeY);
    }

    public final int getLandscapeWidth() {
        return landscapeWidth;
    }

    public final void setLandscapeWidth(int landscapeWidth) {
        this.landscapeWidth = ScreenMetrics.dpToPx(landscapeWidth);
    }

    public final int getLandscapeHeight() {
        return landscapeHeight;
    }

    public final void setLandscapeHeight(int landscapeHeight) {
        this.landscapeHeight = ScreenMetrics.dpToPx(landscapeHeight);
    }

    /**
     * Null is ignored and keeps the earlier value. Otherwise leading and trailing whitespace is
     * removed.
     */
    public final void setSrc(String src) {
        if (src != null) {
            this.src = src.trim();
        }
    }

    public final String getSrc() {
        return src;
    }

    /**
     * Replaces every {ASUUID} with the device id after trimming, and a null URL keeps the
     * previous one. The id is the replaceAll replacement string, so '$' or '\' in it is read
     * specially.
     */
    public final void setClickUrl(String clickUrl, Context context) {
        if (clickUrl != null) {
            String uid = DeviceUtils.getDeviceId(context);
            this.clickUrl = clickUrl.trim().replaceAll(AdZone.UUID_PLACEHOLDER, uid);
        }
    }

    public final String getClickUrl() {
        return clickUrl;
    }

    public final void setPortraitSrc(String portraitSrc) {
        if (portraitSrc != null) {
            this.portraitSrc = portraitSrc.trim();
        }
    }

    public final String getPortraitSrc() {
        return portraitSrc;
    }

    /**
     * As with the other text setters, null keeps the previous value.
     */
    public final void setLandscapeSrc(String landscapeSrc) {
        if (landscapeSrc != null) {
            this.landscapeSrc = landscapeSrc.trim();
        }
    }

    public final String getLandscapeSrc() {
        return landscapeSrc;
    }
}
