/*
 * Serves as the base class for the ad models and gathers static helpers. Its layout setters take
 * dp and store pixels, and createAnimation maps the effect constants to slide, fade or
 * Flip3dAnimation objects. buildDeviceParams returns a string map that buildQueryString can
 * encode, and postRequest sends a form-encoded body and reads the reply through readStream. unzip
 * extracts an archive into a directory, keeping existing files and skipping entries that resolve
 * outside it.
 */
package com.quabevik.util;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quabevik.cache.DeviceUtils;
import com.quabevik.cache.ScreenMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base class for ad models, with helpers for animations, HTTP posts,
 * device request parameters and zip extraction.
 */
public class AdHelper {

    /**
     * Each layout setter passes its argument through ScreenMetrics.dpToPx, so callers give dp and
     * the getters return pixels, and alignment is converted the same way. Color is the only field
     * stored as given.
     */
    private int alignment; // in px
    private int offsetX; // in px
    private int offsetY; // in px
    private int margin; // in px
    private int color;
    private int width; // in px
    private int height; // in px

    // Animation effects
    // Slide in from the right, over 2000ms
    public final static int MOVE_FROM_RIGHT = 2;
    // Slide out to the left, over 2000ms
    public final static int MOVE_FROM_LEFT = -2;
    // Alpha appear, over 4000ms
    public final static int APPEAR = 5;
    // Alpha disappear, over 4000ms
    public final static int DISAPPEAR = -5;
    // Rotate around Y from -90deg to 0deg over 500ms, after a 500ms offset
    public final static int VERTICAL_FLIP_IN = 4;
    // Rotate around Y from 0deg to 90deg over 500ms
    public final static int VERTICAL_FLIP_OUT = -4;
    // Rotate around X from -90deg to 0deg over 500ms, after a 500ms offset
    public final static int HORIZONTAL_FLIP_IN = 6;
    // Rotate around X from 0deg to 90deg over 500ms
    public final static int HORIZONTAL_FLIP_OUT = -6;

    public AdHelper() {
    }

    /**
     * Builds the animation for one of the effect constants, or returns null for any other value.
     * pivotX and pivotY, in pixels, are used only by the flips. The slide and fade effects ignore
     * them.
     */
    public static Animation createAnimation(int animationType, float pivotX, float pivotY) {
        Animation animation = null;

        switch (animationType) {
            case MOVE_FROM_RIGHT:
                // Translate values are fractions of the view's own width. Here 1 to 0 starts one
                // width to the right and ends in place, while MOVE_FROM_LEFT runs 0 to -1 and ends
                // one width to the left.
                animation = createTranslateAnimation(1f, 0f, 0f, 0f);
                break;
            case MOVE_FROM_LEFT:
                animation = createTranslateAnimation(0f, -1f, 0f, 0f);
                break;
            case APPEAR:
                animation = createAlphaAnimation(0f, 1f);
                break;
            case DISAPPEAR:
                animation = createAlphaAnimation(1f, 0f);
                break;
            case VERTICAL_FLIP_IN:
                // Depth 0 with reverse false keeps the camera at z 0, so only the rotation
                // changes. The pivot arguments set the point it turns around.
                animation = new Flip3dAnimation(-90.0f, 0.0f, pivotX, pivotY, 0f,
                        false, Flip3dAnimation.ROTATE_Y);
                // With the 500ms duration set below, the flip-in runs from 500ms to 1000ms after
                // start. That is the span just after a flip-out of the same length that started at
                // the same moment.
                animation.setStartOffset(500);
                break;
            case VERTICAL_FLIP_OUT:
                animation = new Flip3dAnimation(0.0f, 90.0f, pivotX, pivotY, 0f,
                        false, Flip3dAnimation.ROTATE_Y);
                break;
            case HORIZONTAL_FLIP_IN:
                animation = new Flip3dAnimation(-90.0f, 0.0f, pivotX, pivotY, 0f,
                        false, Flip3dAnimation.ROTATE_X);
                animation.setStartOffset(500);
                break;
            case HORIZONTAL_FLIP_OUT:
                animation = new Flip3dAnimation(0.0f, 90.0f, pivotX, pivotY, 0f,
                        false, Flip3dAnimation.ROTATE_X);
                break;
        }
        // Only the flips use the short duration
        if (animation instanceof Flip3dAnimation) {
            animation.setDuration(500);
        }
        return animation;
    }

    private static TranslateAnimation createTranslateAnimation(float x1, float x2, float y1, float y2) {
        TranslateAnimation result = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, x1, Animation.RELATIVE_TO_SELF, x2,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        result.setDuration(2000);
        // AccelerateInterpolator starts slowly and speeds up toward the end of the 2000ms.
        result.setInterpolator(new AccelerateInterpolator());
        return result;
    }

    private static AlphaAnimation createAlphaAnimation(float startAlpha, float endAlpha) {
        AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
        animation.setDuration(4000);
        // Fill-after holds the final alpha once the animation ends, so a view faded by DISAPPEAR
        // stays transparent instead of snapping back.
        animation.setFillAfter(true);
        animation.setFillBefore(false);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = ScreenMetrics.dpToPx(alignment);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = ScreenMetrics.dpToPx(offsetX);
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = ScreenMetrics.dpToPx(offsetY);
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = ScreenMetrics.dpToPx(margin);
    }

    public int getWidth() {
        return width;
    }

    public void setBaseWidth(int width) {
        this.width = ScreenMetrics.dpToPx(width);
    }

    public int getHeight() {
        return height;
    }

    public void setBaseHeight(int height) {
        this.height = ScreenMetrics.dpToPx(height);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Parses a hex color, with or without a leading #.
     */
    public void setColorFromHex(String color) {
        try {
            if (color.startsWith("#")) {
                color = color.substring(1);
            }
            // The value is parsed as a long so eight-digit ARGB values above 0x7FFFFFFF fit, then
            // narrowed to int, so FF0000FF becomes 0xFF0000FF, a negative int. Six digits leave
            // alpha 0, so FF0000 gives 0x00FF0000. Null, non-hex or overlong input throws and
            // lands in the catch.
            long colorValue = Long.parseLong(color, 16);
            this.color = (int) colorValue;
        } catch (Exception e) {
            // Keep the previous color
        }
    }

    /**
     * Posts signBuffer, encoded with the platform default charset, as a form body and returns the
     * response text for HTTP 200. Any other status or any failure returns an empty string.
     */
    public static String postRequest(String urlStr, String signBuffer) {
        try {
            URL url = new URL(urlStr);
            byte[] bytes = signBuffer.getBytes();
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the encoded byte count, which differs from signBuffer.length()
                // when the text holds multibyte characters.
                conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                int retCode = conn.getResponseCode();
                if (retCode == HttpURLConnection.HTTP_OK) {
                    // readStream reads the body to its end and closes the stream.
                    return readStream(conn.getInputStream());
                }
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return "";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            // A null signBuffer throws NullPointerException outside the inner catch, so it ends up
            // here.
            return "";
        }
    }

    /**
     * Buffers the whole stream in memory in 1024-byte reads and decodes it with the platform
     * default charset. An IOException while reading keeps the bytes read so far, so the result can
     * be partial, and the stream is closed afterwards.
     */
    public static String readStream(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            inStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        byte[] data = outStream.toByteArray();
        return new String(data);
    }

    /**
     * Returns only string values, which buildQueryString needs because it casts each value to
     * String. The int network type is concatenated into a string for that reason.
     */
    public static HashMap buildDeviceParams(Context context) {
        HashMap params = new HashMap();
        params.put("ud", DeviceUtils.getDeviceId(context));
        params.put("x", "0");
        params.put("y", "0");
        params.put("_k", DeviceUtils.getPackageName(context));
        params.put("_jr", DeviceUtils.getNetworkType2(context) + "");
        params.put("_gys", DeviceUtils.getOperatorType(context));
        params.put("_cs", android.os.Build.MANUFACTURER);
        params.put("_jx", android.os.Build.MODEL);
        params.put("_pt", "Android" + "_" + android.os.Build.VERSION.RELEASE);
        return params;
    }

    public static StringBuffer buildQueryString(Map paramMap) {
        StringBuffer buf = new StringBuffer();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) paramMap.entrySet()) {
                try {
                    String key = (String) entry.getKey();
                    // Keys are appended as they are, while values are URL-encoded as UTF-8, so {q:
                    // "a b"} yields q=a+b. A null or non-String value throws here, and that entry
                    // is skipped.
                    String value = URLEncoder.encode((String) entry.getValue(), "utf-8");
                    buf.append(key).append("=")
                            .append(value).append("&");
                } catch (Exception e) {
                    // skip
                }
            }
            // Removes the trailing &. With no entries appended the index is -1, which throws and
            // is caught, leaving an empty buffer.
            buf.deleteCharAt(buf.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Extracts every entry of sourcePath under the directory distDirectoryPath. It is static and
     * synchronized, so all unzips in the process run one at a time. Files that already exist are
     * kept, not overwritten.
     */
    synchronized public static void unzip(File sourcePath, String distDirectoryPath) throws IOException {
        File distDirectory = new File(distDirectoryPath);
        if (!distDirectory.exists()) {
            distDirectory.mkdirs();
        }

        // Canonical form plus a trailing separator makes the prefix test below exact. With target
        // /data/ads it accepts /data/ads/x but not the sibling /data/ads2/x.
        String distCanonicalPath = distDirectory.getCanonicalPath();
        if (!distCanonicalPath.endsWith(File.separator)) {
            distCanonicalPath = distCanonicalPath + File.separator;
        }

        // Entry names are read as UTF-8. Closing the archive also closes any entry stream left open.
        ZipFile zipFile = new ZipFile(sourcePath);
        try {
            Enumeration emu = zipFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) emu.nextElement();
                String fullFileName = distDirectoryPath + File.separator + entry.getName();
                File targetFile = new File(fullFileName);
                // Entries whose canonical path leaves the target directory, such as ../x or a path
                // through a symlink, are skipped without error.
                if (!targetFile.getCanonicalPath().startsWith(distCanonicalPath)) {
                    continue;
                }
                if (!targetFile.exists()) {
                    if (entry.isDirectory()) {
                        targetFile.mkdirs();
                    } else {
                        // Parent directories are created because an archive may list a file before
                        // its directory entry, or with no directory entry at all.
                        InputStream is = zipFile.getInputStream(entry);
                        File parentFile = targetFile.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        targetFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        try {
                            // A fresh 1 MiB buffer is allocated for each extracted file.
                            int bufferSize = 1048576;
                            byte[] buffer = new byte[bufferSize];
                            int length = -1;
                            while ((length = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                        } finally {
                            is.close();
                            fos.close();
                        }
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
