package android.support.v4.content;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * Context.checkSelfPermission, with only the members this app calls.
 */
import android.content.Context;

public class ContextCompat {

    /**
     * Needs API 23 here; ContextCompat also works on older levels.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
