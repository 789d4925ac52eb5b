package com.zennora.dayeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.cirno_poi.verifyedittextlibrary.VerifyEditText;
import com.zennora.dayeapp.MyActivity.BleSearchActivity;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MainActivity;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.standin.Phone;
import com.zennora.dayeapp.standin.StandInMower;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app from its start as a user would: the phone ready, the stand-in mower on, and each
 * screen the app starts built by the host (Robolectric).
 */
public class AppRun {
    public final StandInMower mower;
    /** The main screen the app shows now (the app starts a new one after a connection). */
    public MainActivity main;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public AppRun(StandInMower mower) {
        // The last click time is kept across runs. Zero makes the first click of this run count.
        ReflectionHelpers.setStaticField(com.zennora.dayeapp.util.Utils.class, "lastClickTime", 0L);
        // A new app process: no PIN has been read from a mower yet.
        ReflectionHelpers.setStaticField(MainActivity.class, "spinNumByte", new byte[4]);
        ReflectionHelpers.setStaticField(MainActivity.class, "sPinNumString", null);
        this.mower = mower;
        // The launch screen is built first, as when the app icon is tapped.
        main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The phone ready and a mower switched on. */
    public static AppRun start() {
        Phone.ready();
        return new AppRun(StandInMower.switchOn());
    }

    public static void idle() {
        // Runs main-looper work that is due now. Work posted with a delay waits for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles until background threads (the app's senders) have done their part. */
    public static void settle(long millis) throws InterruptedException {
        // Uses the wall clock, because the senders run on real threads that the paused looper does
        // not drive.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            // The sleep gives those threads time. Each pass runs what they posted to the main
            // looper.
            Thread.sleep(20);
        }
        idle();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, so it is shown and ready for
        // clicks.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** The screen the app asked for last, built by the host. */
    public <T extends Activity> T next(Class<T> type) {
        // Each started intent is taken once. With none started the intent is null and getComponent
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Destroys every screen built so far (stops the pages' threads). */
    public void close() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        idle();
    }

    /** The screen is built anew, as when the phone is turned; returns the new one. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T turn(T activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                // The controller stays the same and then holds the new activity.
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new AssertionError("not opened in this run");
    }

    /** One touch event on the view (a finger down, up, or taken back by the screen). */
    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public BleSearchActivity search() {
        click(main, R.id.iv_connect_BLE);
        return next(BleSearchActivity.class);
    }

    /** Finds the mower, taps it, and comes back to a main screen that has read the mower's PIN. */
    public MainActivity connect() {
        BleSearchActivity search = search();
        ListView list = search.findViewById(R.id.list_device);
        // Takes the first visible row as the mower, so the list must already be filled and laid
        // out.
        list.getChildAt(0).performClick();
        idle();
        main = next(MainActivity.class);
        return main;
    }

    /** The screen comes to the front again (after the one above it closed). */
    public void resume(Activity activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                // Pause then resume runs onResume, as when the screen above closes.
                controller.pause().resume();
            }
        }
        idle();
    }

    /** Types the PIN into the PIN dialog and confirms it. */
    public static void enterPin(Activity activity, String pin) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("pin_input_dialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((VerifyEditText) alert.findViewById(R.id.pin_input)).setText(pin);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Connects, signs in with the mower's PIN and returns the main pages. */
    public FragCollectionActivity signIn() {
        connect();
        click(main, R.id.connect_button);
        enterPin(main, pinOf(mower));
        // Lets work that the app posted with a delay of up to two seconds run before the next
        // screen is read.
        idleFor(2000);
        return next(FragCollectionActivity.class);
    }

    /** Opens a settings page from the main pages. */
    public SettingDetailActivity settings(FragCollectionActivity pages, int buttonId) {
        // The settings buttons are on page 2.
        pages.changePage(2);
        idle();
        click(pages, buttonId);
        return next(SettingDetailActivity.class);
    }

    public static String pinOf(StandInMower mower) {
        StringBuilder pin = new StringBuilder();
        // Digits are joined with no separator: {1, 2, 3, 4} gives "1234".
        for (int digit : mower.pin) {
            pin.append(digit);
        }
        return pin.toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static AlertDialog latestAlert() {
        // The latest dialog of any kind. The cast fails unless it is an android.app.AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static boolean shown(View view) {
        // Only VISIBLE counts. INVISIBLE and GONE both read as not shown, and parent views are not
        // checked.
        return view.getVisibility() == View.VISIBLE;
    }
}
