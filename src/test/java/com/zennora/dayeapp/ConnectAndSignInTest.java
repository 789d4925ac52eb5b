/*
 * Drives the app's Bluetooth search, connection, renaming and PIN sign-in flows under Robolectric
 * against StandInMower devices. It checks screens, toasts, stored preferences and the commands the
 * mower records. Each test builds an AppRun, which holds the mower and the screens reached so far.
 * The @After method closes it so no connection or screen carries into the next test. Timed steps,
 * such as the two-second wait before the main pages open, are reached with idleFor on the looper
 * rather than with real sleeps.
 */
package com.zennora.dayeapp;

import static com.zennora.dayeapp.AppRun.click;
import static com.zennora.dayeapp.AppRun.idle;
import static com.zennora.dayeapp.AppRun.idleFor;
import static com.zennora.dayeapp.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.zennora.dayeapp.MyActivity.BleSearchActivity;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MainActivity;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.standin.Phone;
import com.zennora.dayeapp.standin.StandInMower;
import com.zennora.dayeapp.util.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ConnectAndSignInTest {
    /**
     * Null only if a test fails before assigning it, hence the check in close().
     */
    private AppRun run;

    @After
    public void close() {
        if (run != null) {
            run.close();
        }
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads the device_name label of a row; getChildAt counts laid-out child views, so the row
     * must already be on screen.
     */
    private static String rowName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.device_name)).getText().toString();
    }

    /**
     * Zeroes the static Utils.lastClickTime by reflection so a click made soon after the previous
     * one is not dropped by the app's check on that field; tests call it before each repeated
     * press of one button.
     */
    private static void allowNextClick() {
        ReflectionHelpers.setStaticField(com.zennora.dayeapp.util.Utils.class, "lastClickTime", 0L);
    }

    @Test
    public void searchListsOnlyRobotsAndTappingOneConnectsAndReturns() {
        Phone.ready();
        // A device named "Lamp 1" is advertising but must not be listed: only the mower from the
        // plain switchOn() below appears, as "Robot Mower 1".
        StandInMower.switchOn("AA:BB:CC:DD:EE:01", "Lamp 1");
        run = new AppRun(StandInMower.switchOn());
        BleSearchActivity search = run.search();
        ListView list = search.findViewById(R.id.list_device);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Robot Mower 1", rowName(list, 0));

        // The second mower shows up only after the refresh button scans again.
        StandInMower.switchOn("00:11:22:33:44:66", "Robot Mower 2");
        click(search, R.id.ble_search_refresh);
        assertEquals(2, list.getAdapter().getCount());

        // The scan order is not fixed, so the row to tap is picked by its name.
        int first = rowName(list, 0).equals("Robot Mower 1") ? 0 : 1;
        list.getChildAt(first).performClick();
        idle();
        assertTrue(run.mower.isConnected());
        // The mower records an MTU of 27 and the search screen finishes itself. The main screen
        // that follows turns on notifications and sends exactly one 0x0c command.
        assertEquals(27, run.mower.mtu);
        assertTrue(search.isFinishing());
        run.next(MainActivity.class);
        assertTrue(run.mower.isNotifying());
        assertEquals(1, run.mower.commands(0x0c).size());
    }

    @Test
    public void phoneWithoutBleBluetoothOrLocationPermissionStopsTheSearch() {
        run = AppRun.start();
        // With BLE unsupported, only the toast appears and no screen is started.
        Phone.bleSupported(false);
        click(run.main, R.id.iv_connect_BLE);
        assertEquals("当前手机不支持低功耗蓝牙通信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Phone.bleSupported(true);
        // With Bluetooth off, the search screen still opens, but it shows the open_ble toast and
        // an alert and lists nothing.
        Phone.bluetooth(false);
        BleSearchActivity search = run.search();
        assertEquals(string(R.string.open_ble), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.latestAlert().isShowing());
        assertEquals(0, ((ListView) search.findViewById(R.id.list_device)).getAdapter().getCount());

        search.onBackPressed();
        MainActivity main = run.next(MainActivity.class);

        Phone.bluetooth(true);   // the location permission refused: back on the main screen
        Phone.locationPermission(false);
        click(main, R.id.iv_connect_BLE);
        search = run.next(BleSearchActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Answering the location request as denied closes the search screen and returns to the
        // main one.
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(search.isFinishing());
        run.next(MainActivity.class);
    }

    @Test
    public void renamedMowerKeepsItsNamePerMacInListAndHeader() {
        run = AppRun.start();
        BleSearchActivity search = run.search();
        ListView list = search.findViewById(R.id.list_device);
        // A long press on a row opens the rename dialog. The new name is kept in preferences under
        // the mower's MAC address and used in the list and, after connecting, in the tv_connect
        // header.
        list.getChildAt(0).performLongClick();
        idle();
        AlertDialog dialog = AppRun.latestAlert();
        ((EditText) dialog.findViewById(R.id.et_new_name)).setText("Front lawn");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Front lawn", PreferencesUtil.getInstance(search).getString(run.mower.getAddress(), null));
        assertEquals("Front lawn", rowName(list, 0));
        list.getChildAt(0).performClick();
        idle();
        assertEquals("Front lawn", text(search, R.id.tv_connect));
    }

    @Test
    public void longPressOnConnectedAreaRenamesTheConnectedMowerAndKeepsItConnected() {
        run = AppRun.start();
        BleSearchActivity search = run.search();
        search.findViewById(R.id.connect_ble).performLongClick();   // none connected: nothing to rename
        idle();
        assertNull(search.getFragmentManager().findFragmentByTag("dialog"));

        // Once connected, a real touch is held past the system long-press timeout plus a 200 ms
        // margin, so the view's own long-press timer fires instead of a direct performLongClick.
        run.connect();
        search = run.search();
        View area = search.findViewById(R.id.connect_ble);
        AppRun.touch(area, MotionEvent.ACTION_DOWN);
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        AppRun.touch(area, MotionEvent.ACTION_UP);
        idle();
        // The dialog starts with the connected mower's current name, and opening it does not drop
        // the link.
        assertEquals("Robot Mower 1", ((EditText) AppRun.latestAlert().findViewById(R.id.et_new_name)).getText().toString());
        assertTrue(run.mower.isConnected());
    }

    @Test
    public void rightPinSendsTheClockAndOpensTheMainPagesAfterTwoSeconds() {
        run = AppRun.start();
        MainActivity main = run.connect();
        // Connecting alone already stores the PIN the mower reports, 1234, under PinNumString.
        assertEquals("1234", PreferencesUtil.getInstance(main).getString("PinNumString", null));
        click(main, R.id.connect_button);
        AppRun.enterPin(main, "1234");

        // The right PIN sends the phone's date. The year is split into century and
        // year-in-century, e.g. 2024 as 20 and 24, and the month is one-based.
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), run.mower.clock[0] * 100 + run.mower.clock[1]);
        assertEquals(today.get(Calendar.MONTH) + 1, run.mower.clock[2]);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), run.mower.clock[3]);
        // Nothing opens before the two-second delay has run.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idleFor(2000);
        run.next(FragCollectionActivity.class);
    }

    @Test
    public void wrongShortOrNonDigitPinIsRefusedAndNoConnectionGivesItsToast() {
        run = AppRun.start();
        // Without a connection, the connect button only shows the disconnect_label toast.
        click(run.main, R.id.connect_button);
        assertEquals(string(R.string.disconnect_label), ShadowToast.getTextOfLatestToast());

        MainActivity main = run.connect();
        // A wrong value, a too-short one and one with a letter are each refused with wrong_pin;
        // allowNextClick lets every retry through.
        for (String pin : new String[]{"9999", "123", "12a4"}) {
            allowNextClick();
            click(main, R.id.connect_button);
            AppRun.enterPin(main, pin);
            assertEquals(string(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        }
        idleFor(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No refused PIN leads to a new screen or to any 0x02 command.
        assertEquals(0, run.mower.commands(0x02).size());
    }

    @Test
    public void pinIsCheckedOnlyAgainstThePinTheMowerSent() {
        run = AppRun.start();
        // The mower ignores the PIN query, so no mower PIN is stored; a matching InputNumString
        // alone must not let the user in.
        run.mower.answersPinQuery = false;
        MainActivity main = run.connect();
        PreferencesUtil.getInstance(main).putString("InputNumString", "0000");   // an input kept, no mower PIN
        click(main, R.id.connect_button);
        AppRun.enterPin(main, "0000");
        assertEquals(string(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once the mower answers, the right PIN is accepted on the next try.
        run.mower.answersPinQuery = true;
        allowNextClick();
        click(main, R.id.connect_button);
        AppRun.enterPin(main, "1234");
        idleFor(2000);
        run.next(FragCollectionActivity.class);
    }

    @Test
    public void rememberedPinSkipsTheDialog() {
        run = AppRun.start();
        // After a full sign-in, going back to the main screen and resuming it keeps the entered
        // PIN. Connect then opens the pages after two seconds without showing the
        // pin_input_dialog.
        FragCollectionActivity pages = run.signIn();
        click(pages, R.id.title_back);
        MainActivity main = run.main;
        run.resume(main);
        allowNextClick();
        click(main, R.id.connect_button);
        assertNull(main.getFragmentManager().findFragmentByTag("pin_input_dialog"));
        idleFor(2000);
        run.next(FragCollectionActivity.class);
    }

    @Test
    public void droppedLinkShowsOnStatusClearsRememberedPinAndClosesSettings() throws Exception {
        run = AppRun.start();
        FragCollectionActivity pages = run.signIn();
        SettingDetailActivity settings = run.settings(pages, R.id.bt_language);
        // Sign-in kept the entered PIN under InputNumString; the dropped link must clear it, so
        // the dialog is not skipped on the next sign-in.
        assertEquals("1234", PreferencesUtil.getInstance(pages).getString("InputNumString", null));

        run.mower.dropLink();
        idle();
        assertEquals(string(R.string.label_bluetooth_disconnected), text(pages, R.id.connect_bt_text));
        assertNull(PreferencesUtil.getInstance(pages).getString("InputNumString", null));
        assertTrue(settings.isFinishing());
        // BleManager holds no connected device afterwards.
        assertTrue(BleManager.getInstance().getAllConnectedDevice().isEmpty());
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesEveryScreenAndReleasesBluetooth() {
        run = AppRun.start();
        FragCollectionActivity pages = run.signIn();
        MainActivity main = run.main;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only warns with the quit toast. A second one soon after finishes
        // both the main screen and the pages and disconnects the mower.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(string(R.string.quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertTrue(main.isFinishing());
        assertTrue(pages.isFinishing());
        assertTrue(BleManager.getInstance().getAllConnectedDevice().isEmpty());
        assertFalse(run.mower.isConnected());
    }
}
