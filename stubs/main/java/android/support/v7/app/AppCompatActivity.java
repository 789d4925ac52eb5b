package android.support.v7.app;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * android.app.Activity and its FragmentManager, with only the members this app calls.
 */
import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /**
     * Gives a new wrapper on every call, unlike AppCompat, which returns the same manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
