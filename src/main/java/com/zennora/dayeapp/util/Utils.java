package com.zennora.dayeapp.util;

public class Utils {
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True for a second click within half a second of the last one that counted.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long interval = time - lastClickTime;
        // A fast click does not move lastClickTime. With 1000 counted, 1300 is fast and 1600
        // counts (600 apart). An interval of 0 or less counts as a click, so a clock that moved
        // back does not block clicks.
        if (0 < interval && interval < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
