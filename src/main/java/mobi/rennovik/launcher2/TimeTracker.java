/*
 * Logs the milliseconds elapsed since the last start(), measured on the uptime clock. If start()
 * was never called, mStart is 0 and the figure counts from boot.
 */
package mobi.rennovik.launcher2;

import android.os.SystemClock;

/**
 * Measures how long a step takes, for the debug log.
 */
public class TimeTracker {
    private static final String TAG = "TimeTracker";
    private long mStart;

    public void start() {
        mStart = SystemClock.uptimeMillis();
    }

    /** Logs the time since start() through MyLog. */
    public void printExecuteTime(String step) {
        MyLog.d(TAG, step + ": " + (SystemClock.uptimeMillis() - mStart) + " ms");
    }
}
