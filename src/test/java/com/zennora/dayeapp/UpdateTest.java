/*
 * Drives the firmware update page from sign-in to the end of a transfer, and checks the frames
 * StandInMower received. openUpdate starts a run with a chosen firmware version and opens the
 * update page. startUpdate pushes the mower's start frame and polls with until for the end of the
 * transfer. assertFramed then rebuilds each file from its frames and compares it with the app
 * asset, and assertSuccess checks the counters and the hidden update button. run and pages are set
 * by openUpdate and read by the helpers; closeRun ends the run and clears EventBus sticky events
 * after each test.
 */
package com.zennora.dayeapp;

import static com.zennora.dayeapp.AppRun.shown;
import static com.zennora.dayeapp.AppRun.text;
import static com.zennora.dayeapp.standin.StandInMower.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.MyFragment.UpdateSimplePhotoActivity;
import com.zennora.dayeapp.common.CRC8;
import com.zennora.dayeapp.standin.StandInMower;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Firmware update, from the app's start against the stand-in mower. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private AppRun run;
    private FragCollectionActivity pages;

    @After
    public void closeRun() {
        // Null when a test never opened a page, as in the CRC test.
        if (run != null) {
            run.close(); // destroys the update page, which ends its reading thread
        }
        // EventBus.getDefault is one bus for the whole process, so sticky events would otherwise
        // carry over into the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void updateSendsTheModelsFileFrameByFrameAndEndsInSuccess() throws Exception {
        SettingDetailActivity page = openUpdate(2, 2, 7, 0); // STANDARD_42, no partitions
        assertEquals("Your version: v2.2.7.0", text(page, R.id.tv_your_version));
        assertEquals("New version:v2.2.7.3", text(page, R.id.tv_update_version));

        startUpdate();

        List<byte[]> frames = run.mower.frames();
        // Keeps only file frames, whose first byte is this file's 0x23 marker.
        frames.removeIf(f -> (f[0] & 0xff) != 0x23);
        // Frame numbers count down to 0: three frames for this file.
        assertEquals(Arrays.asList(2, 1, 0), run.mower.firmwareNumbers());
        // One-byte frame numbers; the joined data must equal the DY02273.BIN asset.
        assertFramed(frames, 0x23, 1, "DY02273.BIN");
        assertSuccess(page, "100%", "3/3");
        // After success the current version shows the new one.
        assertEquals("Your version:v2.2.7.3", text(page, R.id.tv_your_version));

        StandInMower mower = run.mower;   // next a ROLA mower without partitions, in the same app
        mower.firmware = new int[]{4, 2, 7, 0};
        // The first run is closed before a second one is built on the same mower object.
        run.close();
        run = new AppRun(mower);
        AppRun.click(run.main, R.id.connect_button);   // the remembered PIN signs in
        AppRun.idleFor(2000);
        pages = run.next(FragCollectionActivity.class);
        AppRun.settle(1200);
        run.settings(pages, R.id.bt_update);
        mower.push(StandInMower.reply(0x8a));
        // Six numbers in all: three from the first update and three from this one.
        until(() -> mower.firmwareNumbers().size() == 6, 20000);
        frames = mower.frames();
        frames.removeIf(f -> (f[0] & 0xff) != 0x23);
        // Frames 3 to 5 belong to this update, and their data is DY1268.bin.
        assertFramed(frames.subList(3, 6), 0x23, 1, "DY1268.bin");
    }

    @Test
    public void frameAnsweredWithErrorIsSentAgain() throws Exception {
        SettingDetailActivity page = openUpdate(1, 2, 7, 0); // STANDARD_35
        // The mower answers the first file frame with an error once.
        run.mower.rejectFirmwareFrames = 1;

        startUpdate();

        // Number 2 appears twice: the rejected frame was sent again before 1 and 0.
        assertEquals(Arrays.asList(2, 2, 1, 0), run.mower.firmwareNumbers());
        List<byte[]> frames = run.mower.frames();
        frames.removeIf(f -> (f[0] & 0xff) != 0x23);
        // The resent frame is byte for byte the same as the first.
        assertArrayEquals(frames.get(0), frames.get(1));
        assertSuccess(page, "100%", "3/3");
    }

    @Test
    public void motorUpdateSendsFourFilesAndAnswersHandshakes() throws Exception {
        SettingDetailActivity page = openUpdate(2, 4, 0, 0); // STANDARD_42, version two = 4
        assertEquals("New version:v2.4.0.2", text(page, R.id.tv_update_version));

        startUpdate();

        // Each file has its own marker byte, at the start and again after the frame number.
        int[] markers = {0x23, 0x47, 0x4c, 0x52};
        String[] files = {"DM00401.BIN", "DY0M008.BIN", "DY0L008.BIN", "DY0R008.BIN"};
        List<byte[]> all = run.mower.frames();
        // Dropping frames that begin with 0x44 leaves only file frames.
        all.removeIf(f -> (f[0] & 0xff) == 0x44);
        for (int i = 0; i < 4; i++) {
            List<byte[]> file = new ArrayList<>();
            for (byte[] f : all) {
                if ((f[0] & 0xff) == markers[i]) {
                    file.add(f);
                }
            }
            // Each file's three frames form one block at 3*i, so files go out one after another
            // and are never interleaved.
            assertEquals(all.subList(3 * i, 3 * i + 3), file); // files in order, 3 frames each
            // These frames use two-byte numbers.
            assertFramed(file, markers[i], 2, files[i]);
        }
        assertSuccess(page, "100%", "12/12");
        assertEquals("Your version:v2.4.0.2", text(page, R.id.tv_your_version));

        // Pushes 01 ff ff through 04 ff ff one at a time, idling after each so the app can answer.
        for (int code = 1; code <= 4; code++) {
            run.mower.push(bytes(code, 0xff, 0xff));
            AppRun.idle();
        }
        until(() -> run.mower.handshakes().size() == 4, 3000);
        int[] answers = {0x04, 0x01, 0x02, 0x00}; // to 01, 02, 03, 04 ff ff
        for (int i = 0; i < 4; i++) {
            // Expected answer: 54 44, the answer byte, 05, then CRC8 of those four bytes; for
            // example, 01 ff ff is answered with 04 as the third byte.
            byte[] head = bytes(0x54, 0x44, answers[i], 0x05);
            byte[] expected = Arrays.copyOf(head, 5);
            expected[4] = CRC8.calcCrc8(head);
            assertArrayEquals(expected, run.mower.handshakes().get(i));
        }
    }

    @Test
    public void modelWithoutFirmwareFileSaysSoOnceAndSendsNothing() throws Exception {
        SettingDetailActivity page = openUpdate(3, 2, 6, 0); // STANDARD_VERSION_WIFI_35
        // This model has no firmware file, so the start frame brings a toast instead of frames.
        run.mower.push(StandInMower.reply(0x8a));
        until(() -> ShadowToast.shownToastCount() > 0, 3000);
        // A further 500 ms lets any second toast appear before the count is checked.
        AppRun.settle(500);

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Unused machine cannot be updated", ShadowToast.getTextOfLatestToast());
        assertTrue(run.mower.firmwareNumbers().isEmpty());
        // The counters stay at their starting values.
        assertEquals("0%", text(page, R.id.tv_send_percent));
        assertEquals("0/0", text(page, R.id.tv_send_process));
    }

    @Test
    public void pictureOpensSimplePhotoScreenThatATapCloses() throws Exception {
        SettingDetailActivity page = openUpdate(0, 2, 7, 0); // SIMPLE_35
        AppRun.click(page, R.id.iv_update_simple_photo);
        UpdateSimplePhotoActivity photo = run.next(UpdateSimplePhotoActivity.class);
        View view = photo.findViewById(R.id.iv_photo);
        // The photo view must be laid out with a size for the touch to land inside it.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);

        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down alone does not close the screen; the up that completes the tap does.
        assertFalse(photo.isFinishing());
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(photo.isFinishing());
    }

    @Test
    public void crc8OfCheckStringIsA1() {
        // CRC8 of the ASCII check string 123456789 is 0xA1.
        assertEquals((byte) 0xA1, CRC8.calcCrc8("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    /** From the app's start: a mower with this firmware (d4..d7), signed in; the update page. */
    private SettingDetailActivity openUpdate(int... firmware) throws Exception {
        run = AppRun.start();
        // The firmware digits are set before sign-in, so the first poll reports them.
        run.mower.firmware = firmware;
        pages = run.signIn();
        AppRun.settle(1200); // the status page's first poll (700 ms) brings the firmware version
        SettingDetailActivity page = run.settings(pages, R.id.bt_update);
        assertTrue(shown(pages.findViewById(R.id.bt_update)));
        return page;
    }

    /** The mower's start frame; waits until the mower has answered the last frame. */
    private void startUpdate() throws Exception {
        run.mower.push(StandInMower.reply(0x8a));
        until(() -> {
            List<byte[]> sent = run.mower.sent();
            // The last thing the mower sent decides: a three-byte reply starting 0x05, or the DONE
            // frame, ends the wait.
            byte[] last = sent.get(sent.size() - 1);
            return last.length == 3 && (last[0] & 0xff) == 0x05
                    || Arrays.equals(last, StandInMower.DONE);
        }, 20000);
        AppRun.settle(200);
    }

    private void assertSuccess(SettingDetailActivity page, String percent, String count) {
        assertEquals(percent, text(page, R.id.tv_send_percent));
        assertEquals(count, text(page, R.id.tv_send_process));
        assertEquals(page.getString(R.string.label_update_success), text(page, R.id.update_process));
        // After success the update button on the page collection is hidden.
        assertFalse(shown(pages.findViewById(R.id.bt_update)));
    }

    /**
     * One file's frames: marker, number counting down to 0 (numberBytes, low byte first), marker,
     * data length (low, high), data, CRC8 of the data; the data in order is the whole file.
     */
    private static void assertFramed(List<byte[]> frames, int marker, int numberBytes, String file)
            throws Exception {
        // The header is the marker, numberBytes of frame number, the marker again and two length
        // bytes; with one number byte the data starts at index 5, with two at index 6.
        int head = numberBytes + 4;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < frames.size(); i++) {
            byte[] f = frames.get(i);
            assertEquals(marker, f[0] & 0xff);
            assertEquals(marker, f[numberBytes + 1] & 0xff);
            // Low byte first; the high byte is read only for two-byte numbers.
            int number = (f[1] & 0xff) | (numberBytes == 2 ? (f[2] & 0xff) << 8 : 0);
            // The first frame carries size - 1 and the last carries 0.
            assertEquals(frames.size() - 1 - i, number);
            int length = (f[head - 2] & 0xff) | (f[head - 1] & 0xff) << 8;
            // A frame is the header, the data and one CRC byte; for example, 100 data bytes after
            // a 5-byte header give 106.
            assertEquals(head + length + 1, f.length);
            byte[] d = Arrays.copyOfRange(f, head, head + length);
            assertEquals(CRC8.calcCrc8(d), f[f.length - 1]);
            data.write(d);
        }
        // The joined data must equal the named file in the app's assets.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(file)) {
            assertArrayEquals(in.readAllBytes(), data.toByteArray());
        }
    }

    private static void until(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Checks the wall clock before each 50 ms settle, and fails with "timed out" once millis
        // have passed.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRun.settle(50);
        }
    }
}
