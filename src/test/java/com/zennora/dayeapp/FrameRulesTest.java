/*
 * Pins down BleFrameUtil's frame handling: classifying mower replies by their header, rejoining a
 * reply split across notifications, recognising short firmware acknowledgements, and building and
 * classifying outgoing commands. getReturnFrameType keeps state between calls. getDataField and
 * getFourteenData read what the last classified reply left behind, so they must be called after
 * it.
 */
package com.zennora.dayeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.common.BleFrameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame rules the mower's replies and the app's commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    /**
     * A 22-byte reply: a 4-byte header, then data starting 01 02 03 04 01, then four closing
     * bytes.
     */
    private static final String PIN_REPLY = "44594d8c" + "0102030401000000000000000000" + "1606ff0a";

    private static byte[] hex(String text) {
        return HexUtil.hexStringToBytes(text);
    }

    @Test
    public void wholeReplyIsClassifiedAndItsDataFieldRead() throws Exception {
        assertEquals(BleFrameUtil.MOWER_PIN_GET, BleFrameUtil.getReturnFrameType(hex(PIN_REPLY)));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 1, 0, 0, 0}, BleFrameUtil.getDataField());
        // Only the first four bytes change between these cases; a different first byte makes the
        // reply unrecognised, giving -1.
        assertEquals(BleFrameUtil.BASE_INFO, BleFrameUtil.getReturnFrameType(hex("44594d80" + PIN_REPLY.substring(8))));
        assertEquals(BleFrameUtil.ROBOT_TIME_TWO, BleFrameUtil.getReturnFrameType(hex("44594d7f" + PIN_REPLY.substring(8))));
        assertEquals(-1, BleFrameUtil.getReturnFrameType(hex("45594d8c" + PIN_REPLY.substring(8))));
    }

    @Test
    public void replySplitOverTwoNotificationsIsJoinedAgain() throws Exception {
        byte[] reply = hex(PIN_REPLY);
        // 10 + 12 bytes cover the 22-byte reply. The head alone is incomplete and gives -1; the
        // tail then completes it, and the data field matches the one from the whole reply.
        byte[] head = new byte[10];
        byte[] tail = new byte[12];
        System.arraycopy(reply, 0, head, 0, 10);
        System.arraycopy(reply, 10, tail, 0, 12);

        assertEquals(-1, BleFrameUtil.getReturnFrameType(head));
        assertEquals(BleFrameUtil.MOWER_PIN_GET, BleFrameUtil.getReturnFrameType(tail));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 1, 0, 0, 0}, BleFrameUtil.getDataField());
    }

    @Test
    public void firmwareAcknowledgementsAreShortWholeNotificationsWithoutData() throws Exception {
        assertEquals(BleFrameUtil.UPDATE_PER_OK, BleFrameUtil.getReturnFrameType(hex("4f4b")));
        // An acknowledgement leaves no data behind.
        assertNull(BleFrameUtil.getFourteenData());
        assertEquals(BleFrameUtil.UPDATE_PER_ERROR, BleFrameUtil.getReturnFrameType(hex("454f52524f52")));
        assertEquals(BleFrameUtil.UPDATE_COMPLETE, BleFrameUtil.getReturnFrameType(hex("ffff")));
        assertEquals(BleFrameUtil.UPDATE_COMPLETE_ALL, BleFrameUtil.getReturnFrameType(hex("05ffff")));
    }

    @Test
    public void commandsAreTwentyFourBytesAndFirmwareMarkersOverrideTheCommandType() {
        // Hex text with stray spaces at either end is still parsed, and each built command is 24
        // bytes long.
        byte[] pin = BleFrameUtil.setPin("01 02 03 04 05 06 07 08 ");
        assertEquals(24, pin.length);
        assertEquals(BleFrameUtil.PIN_SET, BleFrameUtil.getSendFrameType(pin));
        byte[] area = BleFrameUtil.setArea(" 05 01 02 03 06 04 05 06");
        assertEquals(24, area.length);
        // The area command's type byte is at index 3, just before d0.
        assertEquals(0x0d, area[3]);
        // Raw firmware frames are classed by their markers, while an ordinary query such as
        // queryBase is not a firmware send and gives -1.
        assertEquals(BleFrameUtil.UPDATE_PER_SEND, BleFrameUtil.getSendFrameType(hex("230223040000")));
        assertEquals(BleFrameUtil.UPDATE_PER_SEND, BleFrameUtil.getSendFrameType(hex("4C0200" + "4C0400")));
        assertEquals(-1, BleFrameUtil.getSendFrameType(BleFrameUtil.queryBase()));
    }
}
