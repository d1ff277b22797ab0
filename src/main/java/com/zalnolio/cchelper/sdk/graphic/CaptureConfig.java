package com.zalnolio.cchelper.sdk.graphic;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.sdk.utils.SystemProperty;

/**
 * Screen-share settings shared between threads. Most accessors lock the instance; paused, locked,
 * cropped and landscape are plain fields without the lock.
 */
public class CaptureConfig {
    private int orientationLock = -1;
    private int state = 3;
    private int quality = 35;
    /**
     * Quality to return to when restoreQuality ends a boost. setQuality overwrites it too.
     */
    private int savedQuality = quality;
    private int mode = 0;
    private boolean running = false;
    private boolean ready = true;
    private boolean enabled = true;
    private boolean adjusting = false;
    private boolean paused = false;
    private boolean locked = false;
    private boolean hidden = false;
    private int maxSize = -1;
    private float scale = 1.0f;
    private boolean landscape = false;
    private int count;
    private Context mContext;
    private ConfigListener listener;
    private int dpi = 0;

    private Logger mLogger = Logger.getInstance();
    private boolean cropped = false;

    public interface ConfigListener {
    }

    public CaptureConfig(Context context, ConfigListener l) {
        this.mContext = context;
        this.listener = l;
        // Replaces the field default of 35 with the configured SystemProperty.SC_quality.
        resetQuality();
    }

    /**
     * 恢复屏幕分享默认质量
     */
    public synchronized void resetQuality(){
        this.quality = SystemProperty.SC_quality;
        this.savedQuality = quality;
    }

    public void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    public boolean isCropped() {
        return this.cropped;
    }

    public void setLandscape(boolean isLand) {
        this.landscape = isLand;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized int getMaxSize() {
        return maxSize;
    }

    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized float getScale() {
        return scale;
    }

    public synchronized void setScale(float s) {
        this.scale = s;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getQuality() {
        return quality;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public synchronized boolean isHidden() {
        return hidden;
    }

    public synchronized void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public synchronized boolean isAdjusting() {
        return adjusting;
    }

    /**
     * Acts only while a boost or clamp is active. The flag is cleared before setQuality, so the
     * restored value also becomes the new saved quality and marks the capture ready and running.
     */
    public synchronized void restoreQuality() {
        if (isAdjusting()) {
            adjusting = false;
            int q = savedQuality;
            setQuality(q);
        }
    }

    public synchronized void setState(int s) {
        this.state = s;
    }

    public synchronized void setRunning(boolean val) {
        this.running = val;
    }

    public synchronized void setRunningWithCount(boolean val, int count) {
        this.running = val;
        this.count = count;
    }

    public synchronized int getCount() {
        return this.count;
    }

    public synchronized void setReady(boolean val) {
        this.ready = val;
    }

    /**
     * Raises quality one step and remembers the old value: 35 or below goes to 60, 36..60 to 70,
     * above 60 to 90. For example, 50 becomes 70, and restoreQuality brings back 50. Ignored while
     * another adjustment is active, so repeated boosts do not stack.
     */
    public synchronized void boostQuality() {
        if (!adjusting) {
            adjusting = true;
            savedQuality = quality;
            if (quality <= 35) {
                quality = 60;
            } else if (quality > 35 && quality <= 60) {
                quality = 70;
            } else if (quality > 60) {
                quality = 90;
            }
            setReady(true);
            setRunning(true);
        }
    }

    /**
     * Sets quality within 25..90, e.g. 10 becomes 25 and 120 becomes 90. It sets the adjusting
     * flag, so boostQuality and further clamped calls do nothing until restoreQuality. Because
     * setQuality also stores the value as saved, restoring keeps the clamped value.
     */
    public synchronized void setQualityClamped(int q) {
        if (!adjusting) {
            // 质量限制在 25..90 之间
            if (q < 25) {
                q = 25;
            }
            if (q > 90) {
                q = 90;
            }
            adjusting = true;
            setQuality(q);
        }
    }

    /**
     * Writes both the current and the saved quality, so a call made during a boost is what
     * restoreQuality keeps.
     */
    public synchronized void setQuality(int quality) {
        this.savedQuality = quality;
        this.quality = quality;
        setReady(true);
        setRunning(true);
    }

    public synchronized int getOrientationLock() {
        return orientationLock;
    }

    public synchronized void setOrientationLock(int orientationLock) {
        this.orientationLock = orientationLock;
    }

    /**
     * 获取屏幕尺寸，x为宽度，y为高度
     */
    public Point getDisplaySize() {
        Point resizePoint = new Point(0, 0);
        if (mContext != null) {
            resizePoint = new DeviceInfo().getDisplaySize(mContext);
        }
        return resizePoint;
    }

    /**
     * 获取旋转的屏幕尺寸
     */
    @TargetApi(8)
    public Point getRotatedDisplaySize() {
        Point resizePoint = new Point(0, 0);
        if (mContext != null) {
            DeviceInfo deviceInfo = new DeviceInfo();

            Point mSize = deviceInfo.getDisplaySize(mContext);
            WindowManager wmManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            int uiRot = wmManager.getDefaultDisplay().getRotation();
            // 竖屏时0或2,横屏时1或3
            Log.d("devlog", "getScreenSizeRotation0or180 point.x= " + mSize.x + ", point.y=" + mSize.y + ", uiRot = " + uiRot);
            if (1 == uiRot || 3 == uiRot) {
                resizePoint = new Point(mSize.y, mSize.x);
            } else {
                resizePoint = mSize;
            }
        }

        return resizePoint;
    }

    public synchronized void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public synchronized int getDpi() {
        return this.dpi;
    }
}
