package com.syvoria.common;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A text that counts down: after reset() and setOverallDuration(seconds), each run() shows the
 * time left (m:ss, or h:mm:ss in the extended format) and ticks again a second later until zero.
 * With a warning duration above 0 the text turns red once that little time is left.
 */
public class ReverseChronometer extends TextView implements Runnable {
    private long startTime;
    private long overallDuration;
    private long warningDuration;
    private boolean extendedFormat;

    public ReverseChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stops the count and starts the time anew from now; no time is shown yet. */
    public void reset() {
        removeCallbacks(this);
        // elapsedRealtime is not moved by wall clock changes and keeps counting during sleep.
        startTime = SystemClock.elapsedRealtime();
        setText("--:--");
    }

    public void setOverallDuration(long seconds) {
        overallDuration = seconds;
    }

    public void setWarningDuration(long seconds) {
        warningDuration = seconds;
    }

    public void setExtendedFormat(boolean extended) {
        extendedFormat = extended;
    }

    @Override
    public void run() {
        // Elapsed time is cut to whole seconds: duration 90 with 2.7 s gone leaves 88, shown as
        // "1:28". It never goes below 0.
        long remaining = Math.max(0, overallDuration - (SystemClock.elapsedRealtime() - startTime) / 1000);
        // A warning duration of 0 never turns the text red.
        if (warningDuration > 0 && remaining <= warningDuration) setTextColor(Color.RED);
        if (extendedFormat) {
            // 3725 seconds shows as "1:02:05".
            setText(String.format(Locale.ROOT, "%d:%02d:%02d", remaining / 3600, remaining / 60 % 60, remaining % 60));
        } else {
            setText(String.format(Locale.ROOT, "%d:%02d", remaining / 60, remaining % 60));
        }
        // Ticking stops at zero; reset removes any tick still pending. The count only runs after
        // the caller's first run().
        if (remaining > 0) postDelayed(this, 1000);
    }
}
