/*
 * Drives the settings pages end to end: each test starts the app with AppRun, shapes
 * StandInMower's state before sign-in, opens one page from the page collection, works its widgets
 * and then checks both what the page shows and what reached run.mower. The helpers below read
 * NumberPicker wheels, list rows and popups through Robolectric shadows and reflection, type into
 * fields and press the button that follows them, and call the work-time fragments' private
 * assembleToFrame directly to test the frame rules. open sets run and pages, which the other
 * helpers and assertions read. Every AppRun it or a test starts goes into runs, so closeApp can
 * close it after the test.
 */
package com.zennora.dayeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MainActivity;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.MyFragment.WorkingTimeOldFragment;
import com.zennora.dayeapp.ViewAdapter.WorkTime;
import com.zennora.dayeapp.standin.StandInMower;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The settings pages against the stand-in mower, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Every AppRun a test starts, including a second one on the same mower, so closeApp can close
     * them all.
     */
    private final List<AppRun> runs = new ArrayList<>();
    /**
     * The run the latest open call started; the mower checks read its mower.
     */
    private AppRun run;
    /**
     * The page collection reached after sign-in; tests check which buttons it shows.
     */
    private FragCollectionActivity pages;

    /**
     * Closes runs in start order; a test that opened nothing leaves the list empty and closes
     * nothing.
     */
    @After
    public void closeApp() {
        runs.forEach(AppRun::close);
    }

    @Test
    public void languagePageShowsMowerLanguageAndOkSetsThePickedOne() throws Exception {
        // The mower reports language 8 before sign-in, so the page opens on it.
        SettingDetailActivity page = open(R.id.bt_language, m -> m.language = 8);
        page = run.turn(page);   // the phone turned: one set of pages, the shown one still told
        assertEquals(6, page.getFragmentManager().getFragments().size());
        // The language view keeps its wheels in a private array; the first one picks the language,
        // and mower value 8 shows as French.
        NumberPicker wheel = wheels(page.findViewById(R.id.language_pick))[0];
        assertEquals("French", shown(wheel));
        // One step up, then OK: the mower's language goes from 8 to 9.
        turn(wheel, true);
        AppRun.click(page, R.id.bt_language_ok);
        assertEquals(9, run.mower.language);   // Bulgarian
    }

    @Test
    public void workTimeQueryFillsDaysAndDoneWritesBothFramesInOrder() throws Exception {
        SettingDetailActivity page = open(R.id.bt_work_time, m -> {
            // Monday 8:30 for 2.5 hours, Tuesday 9:05 for 1.0: workTime1 holds seven start hours
            // then seven start minutes, and workTime2 holds seven whole hours then seven tenths (2
            // and 5 give 2.5).
            m.workTime1 = bytes(8, 9, 0, 0, 0, 0, 0, 30, 5, 0, 0, 0, 0, 0);
            m.workTime2 = bytes(2, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0);
        });
        // Rows for days 0, 1 and 6 are Monday, Tuesday and Sunday; Sunday's bytes are all zero, so
        // it shows 0:00 0.0.
        assertEquals("[8:30 2.5 Hours, 9:05 1.0 Hours, 0:00 0.0 Hours]", rows(page, 0, 1, 6));
        // Day 2 is Wednesday; its popup has five columns: day, hour, minutes, hours, tenths.
        View popup = tapRow(page, 2);
        assertEquals("[Wed, 0, :00, 0, .0]", shownWheels(popup));
        // Column 1 up once gives hour 1, column 2 down once wraps :00 to :59, column 3 up twice
        // gives 2 and column 4 up once gives .1, so Wednesday becomes 1:59 for 2.1 hours.
        turnWheels(popup, 1, 1, 2, -1, 3, 2, 4, 1);   // start 1:59, 2.1 hours
        popup.findViewById(R.id.pop_done).performClick();
        // Real time for both frames to reach the mower before the checks.
        AppRun.settle(2500);

        assertEquals("[1:59 2.1 Hours]", rows(page, 2));
        // Only Wednesday's slots change: in workTime1 byte 2 gets hour 1 and byte 9 minute 59; in
        // workTime2 byte 2 gets whole hours 2 and byte 9 tenth 1.
        assertArrayEquals(bytes(8, 9, 1, 0, 0, 0, 0, 30, 5, 59, 0, 0, 0, 0), run.mower.workTime1);
        assertArrayEquals(bytes(2, 1, 2, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0), run.mower.workTime2);
        assertWrittenOnceInOrder();

        // Dismisses the first popup so that the next tapRow finds a freshly opened one as the
        // latest.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        popup = tapRow(page, 4);   // Friday, Done with no turn: the row keeps its time
        popup.findViewById(R.id.pop_done).performClick();
        AppRun.settle(2500);
        assertEquals("[0:00 0.0 Hours]", rows(page, 4));
    }

    @Test
    public void workTimeDayEndingPastMidnightIsRefusedWithItsMessage() throws Exception {
        SettingDetailActivity page = open(R.id.bt_work_time, m -> {
            // Monday starts 20:30 and lasts 3.0 hours, ending 23:30, which is still valid.
            m.workTime1 = bytes(20, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0);
            m.workTime2 = bytes(3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        });
        View popup = tapRow(page, 0);
        turnWheels(popup, 3, 1);   // Monday 20:30 for 4.0 hours
        popup.findViewById(R.id.pop_done).performClick();
        AppRun.settle(500);
        // Turning 3.0 up to 4.0 hours would end the day at 24:30; the page refuses with a toast
        // naming the day.
        assertEquals("Mon:Time out of bounds", ShadowToast.getTextOfLatestToast());
        // The refusal comes before anything is written: neither work-time frame reached the mower.
        assertTrue(run.mower.commands(0x04).isEmpty() && run.mower.commands(0x05).isEmpty());
    }

    @Test
    public void workTimeAllZeroWeekAsksForConfirmationBeforeSending() throws Exception {
        // With no setup every day shows zero time, which brings up the confirmation.
        SettingDetailActivity page = open(R.id.bt_work_time, m -> { });
        AppRun.click(page, R.id.bt_sendWorkTime);
        AlertDialog confirm = AppRun.latestAlert();
        assertEquals("All working times are 0. Send anyway?", shadowOf(confirm).getTitle().toString());
        // Waiting while the dialog is open still sends nothing; the frames go out only after the
        // positive answer.
        AppRun.settle(300);
        assertTrue(run.mower.commands(0x04).isEmpty());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(2500);
        assertWrittenOnceInOrder();
        // An all-zero week is written as fourteen zero bytes in the second frame.
        assertArrayEquals(new byte[14], run.mower.workTime2);
    }

    @Test
    public void oldFirmwareWorkTimeUsesAmPmPickerAndTwoEightByteFrames() throws Exception {
        SettingDetailActivity page = open(R.id.bt_work_time, m -> {
            m.firmware = new int[]{1, 2, 6, 7};   // 267 < 268: old frame format
            // The old format stores (start hour, hours) pairs per day: workTime1 holds Monday to
            // Thursday (15,8 and 9,2 here), and workTime2 holds Friday to Sunday (12,1 for Friday,
            // 23,1 for Sunday).
            m.workTime1 = bytes(15, 8, 9, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            m.workTime2 = bytes(12, 1, 0, 0, 23, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        });
        // Hours 15, 9, 12 and 23 show as PM 3:00, AM 9:00, PM 0:00 and PM 11:00; durations are
        // whole hours.
        assertEquals("[PM 3:00 8 Hours, AM 9:00 2 Hours, PM 0:00 1 Hours, PM 11:00 1 Hours]", rows(page, 0, 1, 4, 6));
        View popup = tapRow(page, 2);
        // Only three columns in this format: day, AM/PM start, hours.
        assertEquals("[Wed, AM 0:00, 0 Hours]", shownWheels(popup));
        // Stepping column 1 down from AM 0:00 wraps to the last start, PM 11:00; column 2 up once
        // gives 1 hour.
        turnWheels(popup, 1, -1, 2, 1);   // PM 11:00 for 1 hour
        popup.findViewById(R.id.pop_done).performClick();
        AppRun.settle(2500);

        assertEquals("[PM 11:00 1 Hours]", rows(page, 2));
        // Wednesday is the third pair of workTime1, bytes 4 and 5, now 23 and 1; workTime2 keeps
        // its values.
        assertArrayEquals(bytes(15, 8, 9, 2, 23, 1, 0, 0, 0, 0, 0, 0, 0, 0), run.mower.workTime1);
        assertArrayEquals(bytes(12, 1, 0, 0, 23, 1, 0, 0, 0, 0, 0, 0, 0, 0), run.mower.workTime2);
        assertWrittenOnceInOrder();

        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        popup = tapRow(page, 4);   // Friday, Done with no turn: the row keeps its time
        popup.findViewById(R.id.pop_done).performClick();
        AppRun.settle(2500);
        assertEquals("[PM 0:00 1 Hours]", rows(page, 4));
    }

    @Test
    public void areasQueryFillsFieldsEmptyFieldIsCaughtAndGoodValuesReachTheMower() throws Exception {
        SettingDetailActivity page = open(R.id.bt_secondary_area, m -> {
            // With partitions the area button appears on the page collection.
            m.partitions = true;
            // The fields read 30, 125, 70 and 80: the first and third values are one byte each,
            // and the second and fourth are three digit bytes each (1,2,5 and 0,8,0).
            m.areas = bytes(30, 1, 2, 5, 70, 0, 8, 0);
        });
        assertTrue(AppRun.shown(pages.findViewById(R.id.bt_secondary_area)));
        assertEquals("[30, 125, 70, 80]", areaFields(page));
        // An empty fourth field is caught on the page: a toast, and no 0x0d command.
        type(page, AREAS, "25", "310", "75", "");
        assertEquals("Please fill in all four fields", ShadowToast.getTextOfLatestToast());
        assertNull(run.mower.lastCommand(0x0d));
        type(page, AREAS, "25", "310", "75", "8");
        assertEquals("Areas set", ShadowToast.getTextOfLatestToast());
        // 25 and 75 go out as single bytes, 310 as the digits 3,1,0 and 8 as 0,0,8.
        assertArrayEquals(bytes(25, 3, 1, 0, 75, 0, 0, 8), run.mower.areas);

        run.mower.dropLink();   // nothing can be sent: no success shown
        AppRun.idle();
        // Clears the toast record, so any toast from the next send would be the latest.
        ShadowToast.reset();
        type(page, AREAS, "20", "100", "80", "8");
        // With the link down, no toast at all is shown, so no false success either.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsQueryMarksRainPauseSoundAndOkSendsTheChoice() throws Exception {
        SettingDetailActivity page = open(R.id.bt_mower_cut, m -> {
            m.firmware = new int[]{1, 4, 7, 3};   // version two = 4: sound option
            // rain 0, pause 1 and sound 1 mark the rain No, cut Yes and sound Yes buttons gray.
            m.rain = 0;
            m.pause = 1;
            m.sound = 1;
        });
        assertTrue(AppRun.shown(page.findViewById(R.id.ll_sound)));
        assertMarked(page, R.id.bt_rain_no, R.id.bt_rain_yes);
        assertMarked(page, R.id.bt_cut_yes, R.id.bt_cut_no);
        assertMarked(page, R.id.bt_sound_yes, R.id.bt_sound_no);
        // Changes rain and sound and leaves cut as it is; OK sends all three values together.
        AppRun.click(page, R.id.bt_rain_yes);
        AppRun.click(page, R.id.bt_sound_no);
        AppRun.click(page, R.id.mower_cut_ok);
        // Rain is now 1, pause is kept at 1 and sound is now 0.
        assertEquals("[1, 1, 0]", Arrays.toString(new int[]{run.mower.rain, run.mower.pause, run.mower.sound}));
    }

    @Test
    public void plainMowerShowsNoAreaButtonNorSoundOption() throws Exception {
        SettingDetailActivity page = open(R.id.bt_mower_cut, m -> m.pause = 0);   // no partitions, version two 2
        // Both the area button and the sound row are hidden for this mower.
        assertFalse(AppRun.shown(pages.findViewById(R.id.bt_secondary_area)));
        assertFalse(AppRun.shown(page.findViewById(R.id.ll_sound)));
        // pause 0 marks the cut No button.
        assertMarked(page, R.id.bt_cut_no, R.id.bt_cut_yes);
        AppRun.click(page, R.id.bt_cut_yes);
        AppRun.click(page, R.id.mower_cut_ok);
        assertEquals(1, run.mower.pause);
    }

    @Test
    public void pinChangeChecksOldPinAndFormatAndShowsTheMowersRefusal() throws Exception {
        // The PIN used at sign-in is 1234, as the later check on sPinNumString shows.
        SettingDetailActivity page = open(R.id.bt_pin, m -> { });
        // A wrong old PIN is caught first.
        type(page, PIN, "4321", "5678", "5678");
        assertEquals("oldPin error", ShadowToast.getTextOfLatestToast());
        // Three digits fail the format check.
        type(page, PIN, "1234", "567", "567");
        assertEquals("PinCode is restricted to 4 numbers", ShadowToast.getTextOfLatestToast());
        // Reset so that the mismatch case must show its own toast; a repeat that differs gets the
        // same format message.
        ShadowToast.reset();
        type(page, PIN, "1234", "5678", "5679");
        assertEquals("PinCode is restricted to 4 numbers", ShadowToast.getTextOfLatestToast());
        // None of the three cases sent the 0x06 command.
        assertNull(run.mower.lastCommand(0x06));

        run.mower.pin = new int[]{9, 9, 9, 9};   // changed on the mower since sign-in: it refuses
        type(page, PIN, "1234", "5678", "5678");
        // The mower's refusal keeps the app's remembered PIN and leaves the page open.
        assertEquals("Sorry! PIN set failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", MainActivity.sPinNumString);
        assertFalse(page.isFinishing());
    }

    @Test
    public void pinChangeAcceptedKeepsNewPinAndSigningInAgainNeedsIt() throws Exception {
        SettingDetailActivity page = open(R.id.bt_pin, m -> { });
        // On success the mower's PIN, the static sPinNumString and the page all change, and the
        // page closes.
        type(page, PIN, "1234", "5678", "5678");
        assertEquals("Password modified successfully", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{5, 6, 7, 8}, run.mower.pin);
        assertEquals("5678", MainActivity.sPinNumString);
        assertTrue(page.isFinishing());

        AppRun again = new AppRun(run.mower);   // back on the main screen, still connected
        runs.add(again);
        AppRun.click(again.main, R.id.connect_button);
        // The old PIN now fails: a wrong_pin toast, and no next activity is started.
        AppRun.enterPin(again.main, "1234");
        AppRun.idleFor(2000);
        assertEquals(again.main.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Static state in Utils outlives the first press; it is zeroed before the connect button
        // is pressed again.
        ReflectionHelpers.setStaticField(com.zennora.dayeapp.util.Utils.class, "lastClickTime", 0L);
        AppRun.click(again.main, R.id.connect_button);
        AppRun.enterPin(again.main, "5678");
        AppRun.idleFor(2000);
        // The new PIN signs in: the next activity is the page collection.
        again.next(FragCollectionActivity.class);
    }

    @Test
    public void pinChangeOnSimpleModelUsesSimpleLayout() throws Exception {
        SettingDetailActivity page = open(R.id.bt_pin, m -> m.setModel(0));   // SIMPLE_35
        // The simple layout has no et_old_pin field, so its own set of ids is used.
        assertNull(page.findViewById(R.id.et_old_pin));
        type(page, SIMPLE_PIN, "1234", "2468", "2468");
        assertArrayEquals(new int[]{2, 4, 6, 8}, run.mower.pin);
    }

    // ---- The rules the jobs rest on ----

    @Test
    public void newFormatFramesHoldHexHoursMinutesTenthsAndDaysMustEndByMidnight() throws Exception {
        SettingDetailActivity page = open(R.id.bt_work_time, m -> { });
        // Entry 1 of the work-time page's private fragment list is the fragment whose
        // assembleToFrame builds the new-format frames.
        Object fragment = ((List<?>) ReflectionHelpers.getField(page, "fragmentlist")).get(1);
        // Monday 23:59 for 0.0 hours, Tuesday 0:00 for 24.0 and Wednesday 15:16 for 0.9; the other
        // days are zero.
        byte[][] frames = assemble(fragment, week("23:59", "0.0 Hours", "0:00", "24.0 Hours", "15:16", "0.9 Hours"));
        // After the command bytes come seven start hours (0x17 = 23, 0x0f = 15), then seven start
        // minutes (0x3b = 59, 0x10 = 16).
        assertFrame("44594d04 17000f00000000 3b001000000000 00 160601ff0a", frames[0]);   // hours, minutes
        // Seven whole hours (0x18 = 24 for Tuesday), then seven tenths (9 for Wednesday's 0.9).
        assertFrame("44594d05 00180000000000 00000900000000 00 160601ff0a", frames[1]);   // hours, tenths
        assertNotNull(assemble(fragment, week("20:00", "4.0 Hours")));   // ends 24:00
        assertNotNull(assemble(fragment, week("20:30", "3.5 Hours")));   // ends 24:00 via the minutes
        // 4.1 hours from 20:00 ends at 24:06 and 3.5 hours from 20:31 ends at 24:01; both get the
        // same Monday message.
        assertRefused("Mon:Time out of bounds", fragment, week("20:00", "4.1 Hours"));
        assertRefused("Mon:Time out of bounds", fragment, week("20:31", "3.5 Hours"));
    }

    @Test
    public void oldFormatFramesSplitAfterThursdayAndDaysMustEndByMidnight() {
        // The old-format fragment is built directly, with no page around it.
        Object fragment = new WorkingTimeOldFragment();
        // Each day's start plus hours is exactly 24: 23+1, 11+13, 12+12, 0+24 and 15+9.
        byte[][] frames = assemble(fragment, week("PM 11:00", "1 Hours", "AM 11:00", "13 Hours",
                "PM 0:00", "12 Hours", "AM 0:00", "24 Hours", "PM 3:00", "9 Hours"));
        // Pairs of start hour and hours: 0x17,1 for PM 11:00 for 1, 0x0b,0x0d for AM 11:00 for 13,
        // 0x0c,0x0c, then 0,0x18.
        assertFrame("44594d04 1701 0b0d 0c0c 0018 00000000000000 160601ff0a", frames[0]);   // Mon..Thu
        assertFrame("44594d05 0f09 0000 0000 0000 00000000000000 160601ff0a", frames[1]);   // Fri..Sun, 00 00
        // 23+2 and 1+24 each pass 24; the message starts with the day's hours, 2 or 24, before the
        // day name.
        assertRefused("2Mon:Time out of bounds", fragment, week("PM 11:00", "2 Hours"));
        assertRefused("24Mon:Time out of bounds", fragment, week("AM 1:00", "24 Hours"));
    }

    @Test
    public void areaValuesAreSentAsDigitsWithinTheirLimits() throws Exception {
        SettingDetailActivity page = open(R.id.bt_secondary_area, m -> m.partitions = true);
        type(page, AREAS, "40", "500", "60", "45");
        assertArrayEquals(bytes(40, 5, 0, 0, 60, 0, 4, 5), run.mower.areas);
        String wrong = page.getString(R.string.toast_secsecondary_wrong);
        for (String[] values : new String[][]{{"41", "0", "60", "0"}, {"0", "501", "0", "0"},
                {"0", "0", "0", "501"}, {"300", "0", "0", "0"}}) {
            ShadowToast.reset();
            type(page, AREAS, values);
            assertEquals(Arrays.toString(values), wrong, ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.toString(values), 1, run.mower.commands(0x0d).size());
        }
    }

    /** Starts the app, sets the mower up, signs in, waits for the status page's first poll, opens a page. */
    private SettingDetailActivity open(int button, Consumer<StandInMower> setup) throws Exception {
        run = AppRun.start();
        runs.add(run);
        // Setup runs before sign-in, so the mower answers sign-in and the first poll with the
        // test's values.
        setup.accept(run.mower);
        pages = run.signIn();
        // Waits up to 50 × 100 ms, 5 s, for the first 0x00 command, and stops early once it is
        // there.
        for (int i = 0; i < 50 && run.mower.commands(0x00).isEmpty(); i++) {
            AppRun.settle(100);   // the poll is a real-time timer (700 ms)
        }
        AppRun.settle(100);
        return run.settings(pages, button);
    }

    private static NumberPicker[] wheels(View pickValueView) {
        // The picker view keeps its NumberPickers in the private field mPickers, read here by
        // reflection.
        return ReflectionHelpers.getField(pickValueView, "mPickers");
    }

    private static String shown(NumberPicker wheel) {
        // Works only for wheels with displayed-value labels, and uses getValue as an index into
        // them, so it assumes the wheel's minimum is 0.
        return wheel.getDisplayedValues()[wheel.getValue()];
    }

    /** One step of a wheel (wrapping), ending as a user's turn does: the picker tells its listener. */
    private static void turn(NumberPicker wheel, boolean up) {
        // NumberPicker's private setValueInternal with notify true calls the value-change listener
        // as a user's turn would; a value one past either end wraps when the wheel wraps.
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                ClassParameter.from(int.class, wheel.getValue() + (up ? 1 : -1)),
                ClassParameter.from(boolean.class, true));
        AppRun.idle();
    }

    /** Pairs of (column, steps) on the popup's picker. */
    private static void turnWheels(View popup, int... columnAndSteps) {
        // Even indexes are columns and odd ones are signed step counts: 2, -1 turns column 2 down
        // once.
        for (int i = 0; i < columnAndSteps.length; i += 2) {
            for (int k = 0; k < Math.abs(columnAndSteps[i + 1]); k++) {
                turn(wheels(popup.findViewById(R.id.work_time_pick))[columnAndSteps[i]], columnAndSteps[i + 1] > 0);
            }
        }
    }

    private static String shownWheels(View popup) {
        // Each wheel's shown label, in column order, as one bracketed list.
        return Arrays.toString(Arrays.stream(wheels(popup.findViewById(R.id.work_time_pick))).map(SettingsTest::shown).toArray());
    }

    /** The start time and hours the given days' rows show. */
    private static String rows(Activity page, int... days) {
        ListView list = page.findViewById(R.id.work_time_list);
        List<String> shown = new ArrayList<>();
        for (int day : days) {
            // getView with a null convertView builds a fresh row from the adapter's data for that
            // position, whether or not the list has laid it out; position 0 is Monday.
            View row = list.getAdapter().getView(day, null, list);
            shown.add(((TextView) row.findViewById(R.id.work_time)).getText() + " "
                    + ((TextView) row.findViewById(R.id.work_hours)).getText());
        }
        return shown.toString();
    }

    /** Taps a day's row; returns the content of the picker popup it opened. */
    private static View tapRow(Activity page, int day) {
        ListView list = page.findViewById(R.id.work_time_list);
        // Position and id are both the day; the row passed in is a fresh one from the adapter.
        list.performItemClick(list.getAdapter().getView(day, null, list), day, day);
        AppRun.idle();
        // Takes the latest popup the application shadow recorded, so a previous popup must be
        // dismissed first.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** One 04 and one 05 frame reached the mower, 04 first. */
    private void assertWrittenOnceInOrder() {
        List<byte[]> frames = run.mower.frames();
        // Counts are never negative, so the product is 1 only when each command appears exactly
        // once.
        assertEquals(1, run.mower.commands(0x04).size() * run.mower.commands(0x05).size());
        // List.indexOf matches byte arrays by identity, since arrays do not override equals.
        assertTrue(frames.indexOf(run.mower.lastCommand(0x04)) < frames.indexOf(run.mower.lastCommand(0x05)));
    }

    /**
     * The four area fields, then OK; type presses the id just after the last text, so four texts
     * reach bt_ok.
     */
    private static final int[] AREAS = {R.id.editOne, R.id.editTwo, R.id.editThree, R.id.editFour, R.id.bt_ok};
    /**
     * Old PIN, new PIN, repeat, then the set button.
     */
    private static final int[] PIN = {R.id.et_old_pin, R.id.et_new_pin, R.id.et_new_pin_repeat, R.id.bt_set_pin_ok};
    private static final int[] SIMPLE_PIN = {R.id.et_old_pin_simple, R.id.et_new_pin_simple,
            R.id.et_new_pin_repeat_simple, R.id.bt_set_pin_ok_simple};

    /** Types the texts into the fields ids[0..] and presses the button that follows them in ids. */
    private static void type(Activity page, int[] ids, String... texts) {
        // texts must be fewer than ids, since ids[texts.length] names the button to press.
        for (int i = 0; i < texts.length; i++) {
            ((EditText) page.findViewById(ids[i])).setText(texts[i]);
        }
        AppRun.click(page, ids[texts.length]);
    }

    private static String areaFields(Activity page) {
        // limit(4) leaves out the trailing button id.
        return Arrays.toString(Arrays.stream(AREAS).limit(4)
                .mapToObj(id -> ((TextView) page.findViewById(id)).getText()).toArray());
    }

    /** The first button shows the selected (gray) background, the second the normal one. */
    private static void assertMarked(Activity page, int selected, int other) {
        assertEquals(R.drawable.bt_shap_gray, background(page, selected));
        assertEquals(R.drawable.bt_shap_normal, background(page, other));
    }

    private static int background(Activity page, int id) {
        // The shadow drawable reports the resource id it was created from, which tells the gray
        // and normal shapes apart.
        return shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** A week from Monday: pairs of start time and hours, the days not given at zero. */
    private static ArrayList<WorkTime> week(String... startAndHours) {
        // Old-format starts contain "AM " or "PM ", so "M " in the first start picks old-format
        // zeros for the days not given.
        boolean old = startAndHours[0].contains("M ");
        ArrayList<WorkTime> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            WorkTime day = new WorkTime();
            // The day names carry the colon that the refusal messages repeat, as in "Mon:Time out
            // of bounds".
            day.setDayOfWeek(new String[]{"Mon:", "Tue:", "Wed:", "Thu:", "Fri:", "Sat:", "Sun:"}[i]);
            // Arguments come as (start, hours) pairs; an odd count would run past the array on the
            // hours index.
            boolean given = 2 * i < startAndHours.length;
            day.setStartTime(given ? startAndHours[2 * i] : old ? "AM 0:00" : "0:00");
            day.setWorkHours(given ? startAndHours[2 * i + 1] : old ? "0 Hours" : "0.0 Hours");
            days.add(day);
        }
        return days;
    }

    /** The page's own frame building (private assembleToFrame) on these days. */
    private static byte[][] assemble(Object fragment, ArrayList<WorkTime> days) {
        // ReflectionHelpers reaches the private method; an exception it throws arrives either
        // directly or as a cause, which assertRefused handles.
        return ReflectionHelpers.callInstanceMethod(fragment, "assembleToFrame", ClassParameter.from(ArrayList.class, days));
    }

    private static void assertRefused(String message, Object fragment, ArrayList<WorkTime> days) {
        try {
            assemble(fragment, days);
            fail("accepted " + days);
        } catch (RuntimeException e) {
            // Compares with the cause's message when there is one, otherwise with the exception's
            // own message.
            assertEquals(message, (e.getCause() != null ? e.getCause() : e).getMessage());
        }
    }

    private static void assertFrame(String hex, byte[] frame) {
        // Spaces in the expected hex only group the bytes and are removed before comparing.
        assertEquals(hex.replace(" ", ""), com.clj.fastble.utils.HexUtil.formatHexString(frame));
    }

    private static byte[] bytes(int... values) {
        return StandInMower.bytes(values);
    }
}
