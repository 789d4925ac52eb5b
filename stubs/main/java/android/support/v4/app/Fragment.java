package android.support.v4.app;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * android.app.Fragment, with only the members this app calls.
 */
public class Fragment extends android.app.Fragment {
}
