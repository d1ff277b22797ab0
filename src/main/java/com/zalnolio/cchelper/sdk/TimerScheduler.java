package com.zalnolio.cchelper.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * 定时器：首次延时delayMs后回调onTick，之后每隔periodMs回调一次，直到cancel。
 * 回调在主线程执行，可在任意线程start/cancel。
 */
public class TimerScheduler {
    public interface Listener {
        void onTick();
    }

    private final long delayMs;
    private final long periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, periodMs);
            if (listener != null) {
                listener.onTick();
            }
        }
    };

    public TimerScheduler(long delayMs, long periodMs) {
        this.delayMs = delayMs;
        this.periodMs = periodMs;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starting again restarts the countdown, so ticks never stack.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delayMs);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
