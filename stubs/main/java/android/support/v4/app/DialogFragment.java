package android.support.v4.app;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * android.app.DialogFragment, with only the members this app calls.
 */
public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.getFragmentManager(), tag);
    }
}
