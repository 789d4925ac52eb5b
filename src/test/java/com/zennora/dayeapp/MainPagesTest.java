/*
 * Runs the signed-in main pages against StandInMower: status, info, control, manual drive and
 * robot time. It also checks the rules for model, version and alert text read from mower frames.
 * Each test starts through mower(), which sets the battery, station, work state and firmware
 * before sign-in, so the first status poll already reflects them. Sent commands are checked
 * through the mower's recorded frames, with d0 reading the first data byte. Replies pushed with
 * status() or StandInMower.reply change what the app has read without a new poll.
 */
package com.zennora.dayeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MowerType;
import com.zennora.dayeapp.MyFragment.ControlFragment;
import com.zennora.dayeapp.MyFragment.InfoFragment;
import com.zennora.dayeapp.Ob.DataObManger;
import com.zennora.dayeapp.standin.StandInMower;
import com.zennora.dayeapp.util.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The status, info, control, manual drive and robot time pages against the mower. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    private AppRun run;
    /**
     * Set by mower(); the view helpers below read from it.
     */
    private FragCollectionActivity pages;

    @After
    public void tearDown() {
        if (run != null) {
            run.close();
        }
    }

    /** From the app's start: the mower in this state, signed in, the status page's first poll answered. */
    private StandInMower mower(int battery, boolean inStation, int workState, int... firmware) throws Exception {
        run = AppRun.start();
        run.mower.battery = battery;
        run.mower.inStation = inStation;
        run.mower.workState = workState;
        run.mower.firmware = firmware;
        pages = run.signIn();
        AppRun.settle(1000);
        return run.mower;
    }

    /** The info tab asks the mower's status again; back on the page given. */
    private void requery(int page) throws Exception {
        pages.changePage(0);
        AppRun.settle(100);
        pages.changePage(page);
        AppRun.idle();
    }

    /** The mower answers a status query: in station, stopped, with this firmware (d4..d7). */
    private void status(int... firmware) {
        run.mower.push(StandInMower.reply(0x80, 80, 0, 0, 1, firmware[0], firmware[1], firmware[2], firmware[3], 20));
        AppRun.idle();
    }

    /**
     * Checks the latest alert's message, then presses OK and lets 100 ms pass so the confirmed
     * command reaches the mower.
     */
    private static void confirm(String message) throws Exception {
        AlertDialog dialog = AppRun.latestAlert();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
    }

    /** d0 of a command frame. */
    private static int d0(byte[] frame) {
        // Masking with 0xff makes byte values 128 to 255 read as positive.
        return frame[4] & 0xff;
    }

    private String title() {
        return AppRun.text(pages, R.id.title_text);
    }

    private boolean shown(int id) {
        return AppRun.shown(pages.findViewById(id));
    }

    // ---- The jobs, each from the app's start. ----

    @Test
    public void statusShowsTheMowerAndSendsConfirmedCommands() throws Exception {
        StandInMower mower = mower(57, false, 3, 1, 2, 7, 3);

        // Exactly one 0x00 command has gone out by this point.
        assertEquals(1, mower.commands(0x00).size());
        ImageButton battery = pages.findViewById(R.id.bt_battery);
        // Battery 57 shows battery2; after the battery goes to 100 and a requery, it shows
        // battery4.
        assertEquals(R.drawable.battery2, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("Mowing along the boundary", AppRun.text(pages, R.id.label_status_lawn));
        assertEquals("Bluetooth connected", AppRun.text(pages, R.id.connect_bt_text));

        AppRun.click(pages, R.id.bt_back_station);
        // Nothing goes out until the confirmation is accepted. Then command 0x01 is sent with d0
        // 3, and bt_goto_work sends d0 2 the same way.
        assertNull(mower.lastCommand(0x01));
        confirm("Send the mower back to its station?");
        assertEquals(3, d0(mower.lastCommand(0x01)));
        mower.battery = 100;
        requery(1);
        assertEquals(R.drawable.battery4, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("In station", AppRun.text(pages, R.id.label_status_lawn));

        AppRun.click(pages, R.id.bt_goto_work);
        confirm("Send the mower to work now?");
        assertEquals(2, d0(mower.lastCommand(0x01)));
        requery(1);
        assertEquals("Mowing", AppRun.text(pages, R.id.label_status_lawn));

        AppRun.click(pages, R.id.bt_mower_control);
        assertEquals("Mower control", title());
        assertTrue(shown(R.id.bt_start));
        AppRun.click(pages, R.id.title_back);
        assertEquals("Status", title());

        // The connect control on the status page disconnects the mower, and the label follows.
        AppRun.click(pages, R.id.bt_connect_control);
        assertFalse(mower.isConnected());
        assertEquals("Bluetooth disconnected", AppRun.text(pages, R.id.connect_bt_text));
    }

    @Test
    public void infoShowsVersionsKeepsTheMowersAndOffersUpdateOnlyWhenOlder() throws Exception {
        StandInMower mower = mower(80, true, 20, 2, 2, 7, 2);
        // Page 0 is the info page.
        pages.changePage(0);
        AppRun.settle(100);

        assertEquals("Info", title());
        assertEquals("App software version: 1.0 for Android", AppRun.text(pages, R.id.info_app_version));
        assertEquals("Mower software version: V2.2.7.2", AppRun.text(pages, R.id.info_mower_version));
        pages.changePage(2);
        AppRun.idle();
        assertTrue(shown(R.id.bt_update));

        mower.firmware = new int[]{2, 2, 7, 3};
        requery(2);
        assertFalse(shown(R.id.bt_update));
        assertEquals("Mower software version: V2.2.7.3", AppRun.text(pages, R.id.info_mower_version));
        assertEquals("2.2.7.3", pages.getSharedPreferences("VERSION", Context.MODE_PRIVATE)
                .getString(InfoFragment.MOWER_VERSION, null));
    }

    @Test
    public void controlStartsStopsShowsAlertAndWalksBetweenPages() throws Exception {
        StandInMower mower = mower(80, true, 20, 1, 2, 6, 8);
        // These values come back when the alert button asks. 2025, 3, 5, 9, 7, 30 prints as
        // 2025-3-5 09:07:30 (date unpadded, time two digits each), and 'S' gives the stuck
        // message.
        mower.alertTime = new int[]{2025, 3, 5, 9, 7, 30};
        mower.alertCode = 'S';
        AppRun.click(pages, R.id.bt_mower_control);

        AppRun.click(pages, R.id.bt_start);
        assertNull(mower.lastCommand(0x01));
        // Start needs confirmation and sends d0 0; stop goes out at once with d0 1.
        confirm("Send the mower to work now?");
        assertEquals(0, d0(mower.lastCommand(0x01)));
        AppRun.click(pages, R.id.bt_stop);
        assertEquals(1, d0(mower.lastCommand(0x01)));

        assertTrue(shown(R.id.bt_alerts));
        AppRun.click(pages, R.id.bt_alerts);
        AppRun.settle(100);
        assertEquals(Arrays.asList("2025-3-5 09:07:30", "Mower stuck, please free it"), alert());

        AppRun.click(pages, R.id.bt_manually_control);
        assertEquals("Manual control", title());
        AppRun.click(pages, R.id.title_back);
        assertEquals("Mower control", title());
        AppRun.click(pages, R.id.bt_time);
        assertEquals("Robot time", title());
        AppRun.click(pages, R.id.title_back);
        // Back from the settings page ends the pages screen itself.
        AppRun.click(pages, R.id.bt_setting);
        assertEquals("Settings", title());
        assertTrue(shown(R.id.bt_language));
        AppRun.click(pages, R.id.title_back);
        assertTrue(pages.isFinishing());
    }

    @Test
    public void manualDriveSendsBladeThenMoveThenStop() throws Exception {
        StandInMower mower = mower(80, true, 20, 1, 2, 7, 3);
        AppRun.click(pages, R.id.bt_mower_control);
        AppRun.click(pages, R.id.bt_manually_control);
        View ahead = pages.findViewById(R.id.control_top);
        View back = pages.findViewById(R.id.control_bottom);

        // A quick tap ahead sends 6 at once, then 1 and 5 in 700 ms steps; the release does not
        // cut the sequence short.
        AppRun.touch(ahead, MotionEvent.ACTION_DOWN);
        AppRun.touch(ahead, MotionEvent.ACTION_UP);
        AppRun.idle();
        assertEquals(Arrays.asList(6), mower.driveCodes());
        AppRun.idleFor(700);
        assertEquals(Arrays.asList(6, 1), mower.driveCodes());
        AppRun.idleFor(700);
        assertEquals(Arrays.asList(6, 1, 5), mower.driveCodes());

        AppRun.touch(back, MotionEvent.ACTION_DOWN);   // reversing turns the blade off; held > 1.4 s, stop at once
        AppRun.idleFor(700);
        assertEquals(Arrays.asList(6, 1, 5, 7, 2), mower.driveCodes());
        // Real time passes while the looper's tasks stay queued, so the press has lasted over 1.4
        // s when released, and 5 is sent at once.
        Thread.sleep(1450);
        AppRun.touch(back, MotionEvent.ACTION_UP);
        AppRun.idle();
        assertEquals(Arrays.asList(6, 1, 5, 7, 2, 5), mower.driveCodes());

        // The force-stop button sends drive code 8; manual goto-work sends d0 2 on 0x01, as on the
        // status page.
        AppRun.click(pages, R.id.bt_stop_force);
        assertEquals(8, (int) mower.driveCodes().get(6));
        AppRun.click(pages, R.id.bt_goto_work_manually);
        assertEquals(2, d0(mower.lastCommand(0x01)));

        AppRun.touch(ahead, MotionEvent.ACTION_DOWN);   // a press the screen takes back stops as a release does
        AppRun.touch(ahead, MotionEvent.ACTION_CANCEL);
        AppRun.idleFor(1400);
        List<Integer> codes = mower.driveCodes();
        // Only the last three codes are compared, because the earlier steps of this test remain in
        // the list.
        assertEquals(Arrays.asList(6, 1, 5), codes.subList(codes.size() - 3, codes.size()));
    }

    @Test
    public void turnedPhoneKeepsOnePageSetAndOneAlertDialog() throws Exception {
        mower(80, true, 20, 1, 2, 6, 8);
        // The recreated screen holds six fragments, one page set. The alerts button opens a single
        // dialog, and no ControlFragment left without an activity by the turn stays registered
        // with DataObManger.
        pages = run.turn(pages);
        assertEquals(6, pages.getFragmentManager().getFragments().size());
        AppRun.click(pages, R.id.bt_mower_control);
        ShadowDialog.reset();
        AppRun.click(pages, R.id.bt_alerts);
        AppRun.settle(100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        List<?> observers = ReflectionHelpers.getField(DataObManger.getInstance(), "mObservers");
        assertTrue(observers.stream().noneMatch(o -> o instanceof ControlFragment && ((ControlFragment) o).getActivity() == null));
    }

    @Test
    public void robotTimeShowsResetsAndRefreshes() throws Exception {
        StandInMower mower = mower(30, false, 1, 1, 2, 7, 3);
        // 1,000,000 s reads 11d 13h 46m 40s: 11 × 86,400 = 950,400 leaves 49,600, which is 13 h
        // (46,800), 46 m (2,760) and 40 s. Every field is two digits.
        mower.walkSeconds = 1_000_000;
        mower.bladeSeconds = 59;
        mower.workSeconds = 864_000;
        mower.bladeUseSeconds = 3_661;
        AppRun.click(pages, R.id.bt_mower_control);
        AppRun.click(pages, R.id.bt_time);
        AppRun.settle(100);

        assertEquals(Arrays.asList("11d 13h 46m 40s", "00d 00h 00m 59s", "10d 00h 00m 00s", "00d 01h 01m 01s"), times());

        AppRun.click(pages, R.id.btn_delete_time);
        // Only one 0x1f command has gone out before confirming. The confirmed reset sends d0 1 and
        // zeroes all four times, while refresh sends d0 0 and reads the new values.
        assertEquals(1, mower.commands(0x1f).size());
        confirm("Reset all robot times to zero?");
        assertEquals(1, d0(mower.lastCommand(0x1f)));
        assertEquals(Arrays.asList("00d 00h 00m 00s", "00d 00h 00m 00s", "00d 00h 00m 00s", "00d 00h 00m 00s"), times());

        mower.walkSeconds = 3_600;
        AppRun.click(pages, R.id.btn_working_time_refresh);
        AppRun.settle(100);
        assertEquals(0, d0(mower.lastCommand(0x1f)));
        assertEquals("00d 01h 00m 00s", times().get(0));
    }

    private List<String> times() {
        return Arrays.asList(AppRun.text(pages, R.id.tv_walk_motor), AppRun.text(pages, R.id.tv_blade_motor),
                AppRun.text(pages, R.id.tv_robot_work), AppRun.text(pages, R.id.tv_blade_user));
    }

    /** The alert dialog's title (time) and message (text). */
    private static List<String> alert() {
        AlertDialog dialog = AppRun.latestAlert();
        return Arrays.asList(((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString(),
                ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    // ---- The rules they rest on. ----

    @Test
    public void statusFrameStoresModelVersionTwoAndOldFirmwareFlag() throws Exception {
        mower(80, true, 20, 5, 2, 6, 7);
        PreferencesUtil prefs = PreferencesUtil.getInstance(pages);
        // The first firmware value is the model, 5, stored and mapped to SIMPLE_VERSION_42. The
        // second is stored as version two, and JIUBANBENG is set for 2.6.7.
        assertEquals(5, prefs.getInt(FragCollectionActivity.MOWERTYPY_USERID, -1));
        assertEquals(MowerType.SIMPLE_VERSION_42, FragCollectionActivity.mowerType);
        assertEquals(2, prefs.getInt("thing.robot.version.two", -1));
        assertTrue(prefs.getBoolean("JIUBANBENG", false));

        // Model 0 is stored as it is, and version 4.0.1 clears JIUBANBENG.
        status(0, 4, 0, 1);
        assertEquals(0, prefs.getInt(FragCollectionActivity.MOWERTYPY_USERID, -1));
        assertEquals(4, prefs.getInt("thing.robot.version.two", -1));
        assertFalse(prefs.getBoolean("JIUBANBENG", true));

        // Model 3 maps to STANDARD_VERSION_WIFI_35, and 2.6.8 leaves JIUBANBENG false.
        status(3, 2, 6, 8);
        assertEquals(MowerType.STANDARD_VERSION_WIFI_35, FragCollectionActivity.mowerType);
        assertFalse(prefs.getBoolean("JIUBANBENG", true));

        status(9, 2, 6, 7);     // an unknown model keeps the last one
        assertEquals(3, prefs.getInt(FragCollectionActivity.MOWERTYPY_USERID, -1));
        // JIUBANBENG still follows the firmware, so 2.6.7 sets it again.
        assertTrue(prefs.getBoolean("JIUBANBENG", false));
    }

    @Test
    public void versionComparisonsDecideUpdateAndAlertButtons() throws Exception {
        mower(80, true, 20, 1, 2, 7, 2);
        // The info page is the first entry of fragmentlist. judgeVersion is true for 2.7.2 and
        // 4.0.1 and false for 2.7.3 and 4.0.2, matching when the update button shows.
        InfoFragment info = (InfoFragment) pages.fragmentlist.get(0);
        assertTrue(info.judgeVersion());
        status(1, 2, 7, 3);
        assertFalse(info.judgeVersion());
        status(1, 4, 0, 1);     // version two 4 compares with 402
        assertTrue(info.judgeVersion());
        status(1, 4, 0, 2);
        assertFalse(info.judgeVersion());

        // judgeAlert true for 2.6.7 hides the alerts button on page 3; 2.6.8 gives false and shows
        // it.
        status(1, 2, 6, 7);
        assertTrue(InfoFragment.judgeAlert());
        pages.changePage(3);
        AppRun.idle();
        assertFalse(shown(R.id.bt_alerts));
        status(1, 2, 6, 8);
        assertFalse(InfoFragment.judgeAlert());
        pages.changePage(3);
        AppRun.idle();
        assertTrue(shown(R.id.bt_alerts));
    }

    @Test
    public void alertTextFollowsTheCodeLetterAndAllSpacesMeanNoTime() throws Exception {
        mower(80, true, 20, 1, 2, 7, 3);
        int[][] alerts = {{'p', 12, 0, 5}, {'L', 32, 32, 31}, {'Z', 32, 32, 32}};
        String[][] shown = {{"2024-12-31 12:00:05", "Battery low, please charge the mower"},
                {"2024-12-31 32:32:31", "Mower lifted"}, {"", "No alert"}};
        for (int i = 0; i < alerts.length; i++) {
            int[] a = alerts[i];
            // The year is sent as its high and low bytes, 2024 >> 8 = 7 and 2024 & 0xff = 232,
            // then month, day, hour, minute, second and the code letter. 12, 0, 5 prints as
            // 12:00:05. 32, the space code, in all three time fields leaves the time empty, while
            // 32, 32, 31 is still printed.
            run.mower.push(StandInMower.reply(0x8e, 2024 >> 8, 2024 & 0xff, 12, 31, a[1], a[2], a[3], a[0]));
            AppRun.idle();
            assertEquals(Arrays.asList(shown[i]), alert());
        }
    }
}
