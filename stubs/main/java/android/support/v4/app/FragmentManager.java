package android.support.v4.app;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * android.app.FragmentManager, with only the members this app calls.
 */
public class FragmentManager {
    private final android.app.FragmentManager mManager;

    public FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    android.app.FragmentManager getFragmentManager() {
        return mManager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }
}
