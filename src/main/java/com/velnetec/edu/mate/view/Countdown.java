package com.velnetec.edu.mate.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time left as mm:ss, ticking every second, and tells the listener when it reaches zero.
 */
public class Countdown extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private long endAt;
    private CountdownListener listener;

    public Countdown(Context context) {
        super(context);
    }

    public Countdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * rangeLimit tells a limit that ends at a time of day (hint code 101) from a usage cap; both
     * count down the same way.
     */
    public void start(long durationMillis, boolean rangeLimit, CountdownListener listener) {
        stop();
        this.listener = listener;
        endAt = SystemClock.uptimeMillis() + durationMillis;
        tick();
    }

    public void stop() {
        handler.removeCallbacks(tick);
        listener = null;
    }

    private void tick() {
        long left = Math.max(0, endAt - SystemClock.uptimeMillis());
        long seconds = (left + 999) / 1000;
        setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        if (left > 0) {
            handler.postDelayed(tick, left % 1000L == 0 ? 1000L : left % 1000L);
        } else {
            CountdownListener done = listener;
            stop();
            if (done != null) {
                done.countdownEnd();
            }
        }
    }

    public interface CountdownListener {
        void countdownEnd();
    }
}
