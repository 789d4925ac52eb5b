package android.support.v4.app;

/*
 * Stand-in for the Android support library (not served here): a thin class over the platform's own
 * android.app.FragmentTransaction, with only the members this app calls.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction mTransaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        mTransaction = transaction;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        mTransaction.add(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mTransaction.show(fragment);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mTransaction.hide(fragment);
        return this;
    }

    public int commit() {
        return mTransaction.commit();
    }
}
