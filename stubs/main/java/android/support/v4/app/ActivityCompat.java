package android.support.v4.app;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * Activity.requestPermissions, with only the members this app calls.
 */
import android.app.Activity;

public class ActivityCompat {

    /**
     * Calls the API 23 method directly; ActivityCompat also answers on older levels.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
