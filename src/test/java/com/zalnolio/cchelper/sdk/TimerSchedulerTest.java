/*
 * Runs TimerScheduler on Robolectric's main looper, whose clock moves only when advance() idles
 * it, so each tick count is checked at exact virtual times after start(), after a second start()
 * and after cancel().
 */
package com.zalnolio.cchelper.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerSchedulerTest {
    private int ticks;

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ticksAfterDelayThenEveryPeriodUntilCancelled() {
        // As the counts show, the first tick comes 1000 ms after start() and later ticks come
        // every 500 ms: at 1000, 1500 and 2000, so 3 by 2000 ms.
        TimerScheduler timer = new TimerScheduler(1000, 500);
        timer.setListener(new TimerScheduler.Listener() {
            @Override
            public void onTick() {
                ticks++;
            }
        });
        timer.start();
        advance(999);
        assertEquals(0, ticks);
        advance(1);
        assertEquals(1, ticks);
        advance(1000);
        assertEquals(3, ticks);

        // starting again restarts the delay instead of adding a second series
        timer.start();
        // Had the first series kept running, it would have ticked at 2500 ms overall, inside these
        // 999 ms.
        advance(999);
        assertEquals(3, ticks);
        advance(501);
        assertEquals(5, ticks);

        timer.cancel();
        advance(5000);
        assertEquals(5, ticks);
    }
}
