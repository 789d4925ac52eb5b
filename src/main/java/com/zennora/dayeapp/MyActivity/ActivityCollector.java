package com.zennora.dayeapp.MyActivity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every open screen so that the app can close them all at once.
 */
public class ActivityCollector {
    private static final List<Activity> sActivities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        sActivities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        sActivities.remove(activity);
    }

    public static void finishAll() {
        // A copy, so removeActivity from a screen's onDestroy cannot change the list during the
        // loop.
        for (Activity activity : new ArrayList<>(sActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared even for screens not yet destroyed; their later removeActivity finds nothing.
        sActivities.clear();
    }
}
