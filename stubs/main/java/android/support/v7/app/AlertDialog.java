package android.support.v7.app;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * android.app.AlertDialog.Builder, with only the members this app calls.
 */
import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
