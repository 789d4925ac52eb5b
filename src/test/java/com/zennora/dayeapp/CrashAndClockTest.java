/*
 * Checks two pieces of app-wide behaviour: MyExceptionHandler writing a crash file when a thread
 * dies, and TimeFragment showing the mower's clock and sending a picked date and time. The crash
 * test installs its own default handler first, so the handler MyExceptionHandler keeps and passes
 * the exception on to can be counted. close() resets the default handler to null so no later test
 * inherits it. The clock test hosts the fragment in the settings screen reached after sign-in.
 */
package com.zennora.dayeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.MyFragment.TimeFragment;
import com.zennora.dayeapp.common.MyExceptionHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class CrashAndClockTest {
    private AppRun run;

    @After
    public void close() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (run != null) {
            run.close();
        }
    }

    @Test
    public void uncaughtExceptionLeavesCrashFileWithDeviceInfoAndStackTrace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Throwable> handedOn = new ArrayList<>();
        // Records each exception the app's handler passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // As at the app's start, the handler keeps the default one it finds and takes its place.
        MyExceptionHandler.getInstance().init(app);

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("blade jammed");
        });
        // join returns only after the uncaught handler has run on the dying thread, so the crash
        // file exists when it is checked below.
        worker.start();
        worker.join();

        // Exactly one file prefixed mower-crash- lands in the app's files directory, written in
        // Properties format.
        File[] crashes = app.getFilesDir().listFiles((dir, name) -> name.startsWith("mower-crash-"));
        assertEquals(1, crashes.length);
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(crashes[0])) {
            saved.load(in);
        }
        assertTrue(saved.getProperty("STACK_TRACE").contains("IllegalStateException: blade jammed"));
        assertEquals("1.0", saved.getProperty("versionName"));
        assertTrue(saved.containsKey("MODEL"));
        assertEquals(1, handedOn.size());
    }

    /**
     * Depth-first search that returns the view itself or its first descendant of the given type,
     * or null if there is none. The pick_date and pick_time ids may sit on a container rather than
     * on the picker.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void clockPageHostedInSettingsShowsMowerTimeAndSendsThePickedOne() {
        run = AppRun.start();
        FragCollectionActivity pages = run.signIn();
        SettingDetailActivity settings = run.settings(pages, R.id.bt_language);
        TimeFragment clock = new TimeFragment();
        settings.getFragmentManager().beginTransaction().add(R.id.setting_detail_fragment, clock).commitNow();

        // The bytes are century, year-in-century, one-based month, day, hour and minute: 20, 24, 5
        // gives 2024 and DatePicker month 4, since the picker counts months from zero.
        clock.updateUI(new byte[]{20, 24, 5, 17, 10, 30});
        DatePicker date = find(settings.findViewById(R.id.pick_date), DatePicker.class);
        TimePicker time = find(settings.findViewById(R.id.pick_time), TimePicker.class);
        assertEquals(2024, date.getYear());
        assertEquals(4, date.getMonth());
        assertEquals(17, date.getDayOfMonth());
        assertEquals(10, (int) time.getHour());
        assertEquals(30, (int) time.getMinute());

        // Picking 2 January 2025 (picker month 0) at 07:45 is sent back as 20, 25, 1, 2, 7, 45.
        date.updateDate(2025, 0, 2);
        time.setHour(7);
        time.setMinute(45);
        AppRun.click(settings, R.id.bt_sendTime);
        assertArrayEquals(new int[]{20, 25, 1, 2, 7, 45}, run.mower.clock);
    }
}
